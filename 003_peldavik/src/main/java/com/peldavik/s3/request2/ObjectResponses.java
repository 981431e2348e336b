/*
 * Builds Response2 objects for object writes. createPutResponse returns headers only, carrying the
 * quoted ETag and any restore header. createCopyResponse serializes a copy-result XML document
 * with the ETag and the ISO 8601 last-modified time, and sets Content-Length to its UTF-8 byte
 * count. Both add to the caller's header map; on any Throwable they record a latency failure for
 * their operation, log the error and rethrow it as RuntimeException.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.DateFormats;
import com.peldavik.s3.acl.StoredObject;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ObjectResponses
{
    private ObjectResponses()
    {

    }

    public static Response2 createPutResponse(Map headers, PutRequest request,
            StoredObject object, LatencyTimer latency)
    {
        try {
            // The quoted ETag goes into the header here, while the copy result body below uses the
            // unquoted form.
            headers.put("ETag", object.getQuotedEtag());
            // A non-empty restore header value is sent as x-amz-restore.
            if (!Strings.isNullOrEmpty(object.getRestoreHeader())) {
                headers.put("x-amz-restore", object.getRestoreHeader());
            }
            // No body is attached, and the UPLOAD operation name tags the latency metric.
            return new Response2(headers, null, latency, S3Operation.UPLOAD.toString());
        }
        catch (Throwable e) {
            latency.recordFailure(S3Operation.UPLOAD.toString());
            Logging.logError(Logging.LEVEL_ERROR, null, e, "Message could not be created.");
            throw new RuntimeException(e);
        }
    }

    /**
     * part picks CopyPartResult over CopyObjectResult; operation names the metric for success and
     * failure alike.
     */
    public static Response2 createCopyResponse(Map headers,
                                                PutRequest request,
                                                StoredObject object, LatencyTimer latency, String operation, boolean part)
    {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            xml.setXmlStandalone(true);
            Element root = part ? xml.createElement(XmlElement.COPY_PART_RESULT.toString()) : xml
                    .createElement(XmlElement.COPY_OBJECT_RESULT.toString());
            root.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            Element etag = xml.createElement(XmlElement.ETAG.toString());
            etag.appendChild(xml.createTextNode(object.getEtag()));
            root.appendChild(etag);
            Element lastModified = xml.createElement(XmlElement.LAST_MODIFIED.toString());
            // The time is written in ISO 8601 through DateFormats, not in the RFC 1123 format the
            // request headers use.
            lastModified.appendChild(xml.createTextNode(DateFormats.formatIso8601(object
                    .getLastModifiedMs())));
            root.appendChild(lastModified);
            xml.appendChild(root);
            DOMSource source = new DOMSource(xml);
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                    .transform(source, new StreamResult(writer));
            // Content-Length is the UTF-8 byte count, so each non-ASCII character counts by its
            // encoded length.
            byte[] data = writer.toString().getBytes(StandardCharsets.UTF_8);

            headers.put("Content-Length", String.valueOf(data.length));

            return new Response2(headers,
                    data.length > 0 ? new ByteArrayInputStream(data) : null, latency, operation);
        }
        catch (Throwable e) {
            // Any failure, including XML setup, is recorded before being rethrown unchecked.
            latency.recordFailure(operation);
            Logging.logError(Logging.LEVEL_ERROR, null, e, "Message could not be created.");
            throw new RuntimeException(e);
        }
    }

}
