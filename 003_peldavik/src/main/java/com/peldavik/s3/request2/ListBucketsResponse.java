/*
 * Builds the XML body of a list-all-buckets reply with the JDK DOM and transformer APIs. The
 * output has a ListAllMyBucketsResult root, an Owner taken from the request principal, and one
 * Bucket per list entry with its name and ISO 8601 creation date. The serialized bytes set
 * Content-Length in the caller's header map, and that map is wrapped with the timer into a
 * Response2. Any failure is recorded on the timer as a LIST failure, logged and rethrown as a
 * RuntimeException.
 */
package com.peldavik.s3.request2;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.Bucket;
import com.peldavik.s3.acl.DateFormats;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ListBucketsResponse {

    /**
     * A private constructor, so only the static builder is usable.
     */
    private ListBucketsResponse() {
    }

    public static Response2 buildListBucketsResponse(
            final Map headerFields, final ListBucketsRequest request,
            final List<Bucket> buckets, LatencyTimer timer) {
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document doc = db.newDocument();
            doc.setXmlStandalone(true);

            final Element listBucketResult = doc
                    .createElement("ListAllMyBucketsResult");
            // Set as a plain attribute on an element created without a namespace; it appears in
            // the output as the default namespace declaration.
            listBucketResult.setAttribute("xmlns",
                    "http://s3.amazonaws.com/doc/2006-03-01/");

            final Element owner = doc.createElement("Owner");
            final Element ownerId = doc.createElement("ID");
            // ID comes from the principal's canonical id, and DisplayName from the string that
            // ListBucketsRequest captured.
            ownerId.appendChild(doc.createTextNode(request.getRequest().getPrincipal()
                    .getCanonicalId()));
            owner.appendChild(ownerId);
            final Element displayName = doc.createElement("DisplayName");
            displayName.appendChild(doc.createTextNode(request.displayName));
            owner.appendChild(displayName);
            listBucketResult.appendChild(owner);

            final Element bucketsNode = doc.createElement("Buckets");
            // Buckets keep list order; an empty list yields an empty Buckets element.
            for (final Bucket bk : buckets) {
                final Element bucketNode = doc.createElement("Bucket");
                final Element nameNode = doc.createElement("Name");
                nameNode.appendChild(doc.createTextNode(bk.getName()));
                bucketNode.appendChild(nameNode);
                final Element creationDate = doc.createElement("CreationDate");
                creationDate.appendChild(doc.createTextNode(DateFormats
                        .formatIso8601(bk.getCreationTimestampMs())));
                bucketNode.appendChild(creationDate);
                bucketsNode.appendChild(bucketNode);
            }
            listBucketResult.appendChild(bucketsNode);

            doc.appendChild(listBucketResult);

            final DOMSource source = new DOMSource(doc);
            final StringWriter workWriter = new StringWriter();
            final StreamResult result = new StreamResult(workWriter);
            final Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.transform(source, result);
            // Always encoded as UTF-8, and Content-Length counts bytes, not characters; for
            // example, a bucket name with one two-byte character adds 2 to the length.
            byte[] content = workWriter.toString().getBytes("UTF-8");
            // Changes the caller's map, which then becomes the response headers.
            headerFields.put("Content-Length", String.valueOf(content.length));
            // A zero-length body is passed as a null stream.
            return new Response2(headerFields,
                    content.length > 0 ? new ByteArrayInputStream(content)
                            : null, timer, S3Operation.LIST
                            .toString());
        } catch (Throwable t) {
            // Every Throwable, Errors included, is counted as a LIST failure before being wrapped,
            // so callers see only RuntimeException.
            timer.recordFailure(S3Operation.LIST
                    .toString());
            Logging.logError(Logging.LEVEL_ERROR, null, t,
                    "Message could not be created.");
            throw new RuntimeException(t);
        }
    }
}
