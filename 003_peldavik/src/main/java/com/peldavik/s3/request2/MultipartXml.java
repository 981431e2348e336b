/*
 * Converts multipart-upload XML in both directions. parseCompleteParts turns a
 * CompleteMultipartUpload request body into an ordered list of CompletedPart. The two create
 * methods build the InitiateMultipartUploadResult and CompleteMultipartUploadResult bodies with
 * DOM and a default transformer. Both builders write Content-Length into the caller's header map
 * and wrap the UTF-8 bytes in a Response2; on any Throwable they record a latency failure, log it
 * and rethrow it as RuntimeException. getForwardedProto and buildLocation supply the scheme that
 * MultipartRequest captures and the URL the completion response reports.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Charsets;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.Lists;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.ResourcePath;
import com.peldavik.s3.upload.MultipartUpload;
import com.peldavik.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

public class MultipartXml
{
    private MultipartXml()
    {
    }

    /*
     * Parse CompleteMultipartUpload. The part numbers must be given in strictly
     * ascending order.
     */
    static List parseCompleteParts(InputStream xml) throws ParseException
    {
        try {
            List parts = Lists.newArrayList();
            // Every failure below, including a non-numeric part number or a rejected
            // CompletedPart, is caught at the end and rethrown as ParseException.
            Document doc = XmlUtil.parse(xml);
            // The document must have exactly one child node, so a comment or processing
            // instruction beside the root element fails this check.
            Preconditions.checkArgument(doc.getChildNodes().getLength() == 1);
            Node root = doc.getChildNodes().item(0);
            Preconditions.checkArgument(root.getNodeName().equals("CompleteMultipartUpload"));
            // Holds the last accepted part number; starting at 0 means the first part only has to
            // be positive.
            int number = 0;
            for (int idx = 0; idx < root.getChildNodes().getLength(); idx++) {
                Node part = root.getChildNodes().item(idx);
                // Whitespace text nodes and any other elements between parts are skipped.
                if (!part.getNodeName().equals("Part")) {
                    continue;
                }
                Node partNumber = null;
                Node eTag = null;
                // If a Part repeats PartNumber or ETag, the last occurrence wins; other children
                // are ignored.
                for (int jdx = 0; jdx < part.getChildNodes().getLength(); jdx++) {
                    if (part.getChildNodes().item(jdx).getNodeName().equals("PartNumber")) {
                        partNumber = part.getChildNodes().item(jdx);
                    }
                    else if (part.getChildNodes().item(jdx).getNodeName().equals("ETag")) {
                        eTag = part.getChildNodes().item(jdx);
                    }
                }
                Preconditions.checkArgument(partNumber != null);
                Preconditions.checkArgument(eTag != null);
                // Each element must contain exactly one child node, so an empty element, or one
                // whose text is split by a comment, is rejected.
                Preconditions.checkArgument(partNumber.getChildNodes().getLength() == 1);
                Preconditions.checkArgument(eTag.getChildNodes().getLength() == 1);

                // All double quotes are removed from the ETag, not only enclosing ones. parseInt
                // does not trim, so '<PartNumber> 1 </PartNumber>' throws NumberFormatException,
                // which ends up as ParseException. CompletedPart rejects numbers outside 1 to the
                // configured maximum.
                CompletedPart cp = new CompletedPart(Integer.parseInt(partNumber.getChildNodes().item(0).getNodeValue()),
                                                     eTag.getChildNodes().item(0).getNodeValue()
                                                     .replaceAll("\"", ""));
                /*
                 * an invalid part order is signalled apart from a malformed
                 * document
                 */
                if (cp.getNumber() <= number) {
                    // Example: parts 1, 2, 5 pass, while 1, 3, 3 fail on the second 3 because it
                    // is not greater than 3. This exception is not in the catch list below, so it
                    // reaches MultipartRequest unchanged.
                    throw new UnsupportedOperationException();
                }
                number = cp.getNumber();
                parts.add(cp);
            }
            return parts;
        }
        catch (IllegalArgumentException | DOMException | SAXException | IOException
               | ParserConfigurationException e) {
            // The offset is always 0 and carries no position within the document.
            throw new ParseException(e.getMessage(), 0);
        }
    }

    /**
     * Create InitiateMultipartUploadResult message
     */
    public static Response2 createInitiateResponse(Map headers, MultipartRequest request, MultipartUpload upload,
                                                   LatencyTimer latency)
    {
        try {
            // Only encryption settings that are present become headers. The map passed in is
            // modified in place and then handed to Response2.
            EncryptionHeaders encryption = upload.getEntry().getUserEncryption();
            if (encryption.getSseAlgorithm() != null) {
                headers.put("x-amz-server-side-encryption",  encryption.getSseAlgorithm().name());
            }
            if (encryption.getCustomerAlgorithm() != null) {
                headers.put("x-amz-server-side-encryption-customer-algorithm",
                                encryption.getCustomerAlgorithm());
            }
            if (encryption.getCustomerKeyMd5() != null) {
                headers.put("x-amz-server-side-encryption-customer-key-MD5",
                                encryption.getCustomerKeyMd5());
            }

            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            xml.setXmlStandalone(true);
            Element root = xml.createElement(XmlElement.INITIATE_MULTIPART_UPLOAD_RESULT.toString());
            root.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            Element bucket = xml.createElement(XmlElement.BUCKET.toString());
            // Bucket and Key both come from the upload's destination path; UploadId comes from the
            // upload itself.
            bucket.appendChild(xml.createTextNode(upload.getDestination().toBucketHandle().getName()));
            root.appendChild(bucket);
            Element key = xml.createElement(XmlElement.KEY.toString());
            key.appendChild(xml.createTextNode(upload.getDestination().toKeyHandle().getName()));
            root.appendChild(key);
            Element id = xml.createElement(XmlElement.UPLOAD_ID.toString());
            id.appendChild(xml.createTextNode(upload.getId()));
            root.appendChild(id);
            xml.appendChild(root);
            DOMSource source = new DOMSource(xml);
            StringWriter writer = new StringWriter();
            // A default Transformer copies the DOM to text unchanged. The text is then encoded as
            // UTF-8 so that Content-Length counts bytes, not characters.
            TransformerFactory.newInstance().newTransformer()
                .transform(source, new StreamResult(writer));
            byte[] data = writer.toString().getBytes(Charsets.UTF_8);

            headers.put("Content-Length", String.valueOf(data.length));
            // Success latency is tagged with the INITIATE operation name, the same name the
            // failure path records.
            return new Response2(headers,
                    data.length > 0 ? new ByteArrayInputStream(data) : null, latency, S3Operation.INITIATE.toString());
        }
        catch (Throwable e) {
            // Any error, including DOM or transformer setup failures, is counted as a failed
            // INITIATE before being rethrown unchecked.
            latency.recordFailure(S3Operation.INITIATE.toString());
            Logging.logError(Logging.LEVEL_ERROR, null, e, "Message could not be created.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Create CompleteMultipartUploadResult message
     */
    public static Response2 createCompleteResponse(Map headers,
                                                   MultipartUpload upload,
                                                   MultipartRequest request, LatencyTimer latency)
    {
        try {
            Document xml = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            xml.setXmlStandalone(true);
            Element root = xml.createElement("CompleteMultipartUploadResult");
            root.setAttribute("xmlns", "http://s3.amazonaws.com/doc/2006-03-01/");
            String bucketName = upload.getDestination().toBucketHandle().getName();
            String keyName = upload.getDestination().toKeyHandle().getName();
            Element location = xml.createElement("Location");

            location.appendChild(xml.createTextNode(buildLocation(request.protocol, request.host, upload.getDestination())));
            root.appendChild(location);
            Element bucket = xml.createElement("Bucket");
            bucket.appendChild(xml.createTextNode(bucketName));
            root.appendChild(bucket);
            Element key = xml.createElement("Key");
            key.appendChild(xml.createTextNode(keyName));
            root.appendChild(key);
            Element etag = xml.createElement("ETag");
            // The quoted form of the completed entry's ETag is reported.
            etag.appendChild(xml.createTextNode(upload.getEntry().getQuotedEtag()));
            root.appendChild(etag);
            xml.appendChild(root);
            DOMSource source = new DOMSource(xml);
            StringWriter writer = new StringWriter();
            TransformerFactory.newInstance().newTransformer()
                .transform(source, new StreamResult(writer));
            byte[] data = writer.toString().getBytes(Charsets.UTF_8);

            headers.put("Content-Length", String.valueOf(data.length));
            return new Response2(headers,
                    data.length > 0 ? new ByteArrayInputStream(data) : null, latency, S3Operation.COMPLETE.toString());
        }
        catch (Throwable e) {
            // Failures are counted under COMPLETE so they line up with the success metric.
            latency.recordFailure(S3Operation.COMPLETE.toString());
            Logging.logError(Logging.LEVEL_ERROR, null, e, "Message could not be created.");
            throw new RuntimeException(e);
        }
    }

    private static String buildLocation(String protocol, String host, ResourcePath destination)
    {
        return  protocol.toLowerCase()
               + "://" + destination.toBucketHandle().getName() + "." + host
               + (destination.hasKey() ? ("/" + destination.toKeyHandle().getName()) : "");
    }

    /*
     * Returns "https" or "http" as given by the Forwarded or the
     * X-Forwarded-Proto header, or null if neither names a protocol.
     */
    static String getForwardedProto(Map headers)
    {
        // Forwarded takes precedence; it is lowercased so that 'Proto=HTTPS' also matches.
        String forwarded = (String) headers.get("Forwarded");
        if (!Strings.isNullOrEmpty(forwarded)) {
            forwarded = forwarded.toLowerCase();
            if (forwarded.contains("proto=")) {
                // The first pass splits on ';' for a single element such as 'for=a;proto=https'. A
                // part like 'proto=https,for=b' from a multi-element header also starts with
                // proto= and matches here.
                String[] parts = forwarded.split(";");
                for (String part : parts) {
                    part = part.trim();
                    if (part.startsWith("proto=")) {
                        // A proto value that mentions neither http nor https is ignored and the
                        // search goes on.
                        if (part.contains("http")) {
                            // https is tested first because every 'https' value also contains
                            // 'http'.
                            return part.contains("https") ? "https" : "http";
                        }
                    }
                }
                // might be a comma separated list with multiple proxies
                parts = forwarded.split(",");
                // This pass catches headers where proto= follows a comma; for example 'for=a,
                // proto=http' gives 'http'.
                for (String part : parts) {
                    part = part.trim();
                    if (part.startsWith("proto=")) {
                        if (part.contains("http")) {
                            return part.contains("https") ? "https" : "http";
                        }
                    }
                }
            }
        }
        // Consulted only when Forwarded yields no scheme; for example 'HTTPS' becomes 'https',
        // while 'ws' leads to null.
        forwarded = (String) headers.get("X-Forwarded-Proto");
        if (!Strings.isNullOrEmpty(forwarded)) {
            forwarded = forwarded.toLowerCase();
            if (forwarded.contains("http")) {
                return forwarded.contains("https") ? "https" : "http";
            }
        }
        return null;
    }

}
