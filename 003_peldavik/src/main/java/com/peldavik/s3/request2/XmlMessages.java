/*
 * Converts batch-delete and form-upload traffic to and from XML. parseDeleteRequest turns a Delete
 * document into the DeleteRequest that PostObjectRequest holds, and the two builders turn the
 * outcome of such a request into a Response2 with a serialized body and headers set in the
 * caller's map. Both builders share one failure path: they record the failure on the timer, log it
 * and rethrow it unchecked. The class holds no state and cannot be instantiated.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.http.UrlTemplates;
import com.peldavik.util.XmlUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Collection;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlMessages {

    private XmlMessages() {
    }

    /**
     * Expects exactly one top-level Delete node and reads its direct Quiet and Object children,
     * skipping any other child such as whitespace text. Within an Object the last Key and
     * VersionId seen win, the key must be non-empty, and VersionId stays null when absent. Any
     * exception, including a failed check, becomes a ParseException at offset 0, whose message may
     * be null.
     */
    static DeleteRequest parseDeleteRequest(InputStream requestBody) throws ParseException {
        Collection<ObjectIdentifier> objects = Lists.newArrayList();
        boolean quiet = false;
        try {
            Document document = XmlUtil.parse(requestBody);
            Preconditions.checkArgument(document.getChildNodes().getLength() == 1);

            Node delete = document.getChildNodes().item(0);
            Preconditions.checkArgument(delete.getNodeName().equals("Delete"));

            for (int i = 0; i < delete.getChildNodes().getLength(); i++) {
                Node child = delete.getChildNodes().item(i);
                if (child.getNodeName().equals("Quiet")) {
                    Preconditions.checkArgument(child.getChildNodes().getLength() == 1);
                    // Boolean.parseBoolean accepts only true in any letter case, so 1 or yes leave
                    // quiet mode off; a later Quiet element overrides an earlier one.
                    quiet = Boolean.parseBoolean(child.getChildNodes().item(0).getNodeValue());
                } else if (child.getNodeName().equals("Object")) {
                    String objectName = null;
                    String versionId = null;

                    for (int j = 0; j < child.getChildNodes().getLength(); j++) {
                        Node objectItem = child.getChildNodes().item(j);
                        if (objectItem.getNodeName().equals("Key")) {
                            // Key needs exactly one child node, so an empty Key element fails
                            // here; a missing Key fails at the check after the loop.
                            Preconditions.checkArgument(objectItem.getChildNodes().getLength() == 1);
                            objectName = objectItem.getChildNodes().item(0).getNodeValue();

                        } else if (objectItem.getNodeName().equals("VersionId")) {
                            Preconditions.checkArgument(objectItem.getChildNodes().getLength() == 1);

                            versionId = objectItem
                                    .getChildNodes()
                                    .item(0)
                                    .getNodeValue();
                        }
                    }

                    Preconditions.checkArgument(!Strings.isNullOrEmpty(objectName));
                    objects.add(new ObjectIdentifier(objectName, versionId));
                }
            }

        } catch (Throwable t) {
            throw new ParseException(t.getMessage(), 0);
        }

        return new DeleteRequest(objects, quiet);
    }

    /**
     * Successful deletes are listed only when the request is not quiet, while errors are always
     * listed, after the successes. Each entry carries the key, the version id only when non-empty,
     * and for errors the error code's enum name and its message. The header map is mutated with
     * Content-Length and passed on to the response. Any failure records a BATCH_DELETE failure on
     * the timer and rethrows as RuntimeException.
     */
    public static Response2 buildDeleteResponse(
            Map httpHeaders,
            PostObjectRequest request,
            Collection<ObjectIdentifier> succeededDeletes,
            Collection<DeleteError> errors,
            LatencyTimer timer) {

        try {
            Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            document.setXmlStandalone(true);
            Element root = document.createElement(XmlElement.DELETE_RESULT.toString());
            root.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            // In quiet mode the reply holds only the errors, so an all-successful quiet batch
            // yields an empty DeleteResult element.
            if (!request.getDeleteRequest().isQuiet()) {
                for (ObjectIdentifier objectIdentifier: succeededDeletes) {
                    Element deletedElem = document.createElement(XmlElement.DELETED.toString());
                    Element keyElem = document.createElement(XmlElement.KEY.toString());
                    keyElem.appendChild(document.createTextNode(objectIdentifier.getKey()));
                    deletedElem.appendChild(keyElem);
                    if (!Strings.isNullOrEmpty(objectIdentifier.getVersionId())) {
                        Element versionElem = document.createElement(XmlElement.VERSION_ID.toString());
                        versionElem.appendChild(document.createTextNode(objectIdentifier.getVersionId()));
                        deletedElem.appendChild(versionElem);
                    }
                    root.appendChild(deletedElem);
                }
            }

            for (DeleteError deleteError : errors) {
                Element errorElem = document.createElement("Error");
                Element keyElem = document.createElement(XmlElement.KEY.toString());
                keyElem.appendChild(document.createTextNode(deleteError.getKey()));
                errorElem.appendChild(keyElem);

                if (!Strings.isNullOrEmpty(deleteError.getVersionId())) {
                    Element versionElem = document.createElement(XmlElement.VERSION_ID.toString());
                    versionElem.appendChild(document.createTextNode(deleteError.getVersionId()));
                    errorElem.appendChild(versionElem);
                }

                Element codeElem = document.createElement("Code");
                // The code text is the enum constant's name, so renaming a constant changes what
                // clients receive.
                codeElem.appendChild(document.createTextNode(deleteError.getError().name()));
                errorElem.appendChild(codeElem);

                Element errorMessageElem = document.createElement("Message");
                errorMessageElem.appendChild(document.createTextNode(deleteError.getError().getMessage()));
                errorElem.appendChild(errorMessageElem);

                root.appendChild(errorElem);
            }

            document.appendChild(root);
            DOMSource domSource = new DOMSource(document);
            StringWriter stringWriter = new StringWriter();
            StreamResult result = new StreamResult(stringWriter);
            // The default transformer copies the document unchanged into the string writer;
            // Content-Length is the byte length of the UTF-8 encoding, not the character count, so
            // each multibyte character in a key counts every byte.
            TransformerFactory.newInstance().newTransformer().transform(domSource, result);
            byte[] content = stringWriter.toString().getBytes(StandardCharsets.UTF_8);
            httpHeaders.put("Content-Length", String.valueOf(content.length));
            return new Response2(
                    httpHeaders,
                    content.length > 0 ? new ByteArrayInputStream(content) : null,
                    timer,
                    S3Operation.BATCH_DELETE.toString());
        } catch (Throwable t) {
            timer.recordFailure(S3Operation.BATCH_DELETE.toString());
            Logging.logError(Logging.LEVEL_ERROR, null, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    /**
     * Shapes the reply from the success status fixed in PostObjectRequest: 200 and 204 return only
     * headers, 201 returns a PostResponse XML body, and 303 returns a Location header expanded
     * from the redirect template. Only the 201 case sets a body and Content-Length. Any other
     * status throws UnsupportedOperationException, which the catch below records as an UPLOAD
     * failure and rethrows wrapped in a RuntimeException.
     */
    public static Response2 buildPostResponse(
            Map headerMap, PostObjectRequest request, StoredObject info, LatencyTimer timer) {

        try {
            String bucketName = request.getContext().getBucket().getName();
            String key = info.getName();
            String etag = info.getEtag();
            byte[] content = null;

            switch (request.successActionStatus) {
                case 200:
                case 204:
                    headerMap.put("ETag", etag);
                    // The restore header is copied only when the stored object has a non-empty
                    // one.
                    if (!Strings.isNullOrEmpty(info.getRestoreHeader())) {
                        headerMap.put("x-amz-restore", info.getRestoreHeader());
                    }
                    break;

                case 201:
                    Document document = DocumentBuilderFactory
                            .newInstance()
                            .newDocumentBuilder()
                            .newDocument();

                    document.setXmlStandalone(true);
                    Element root = document.createElement(XmlElement.POST_RESPONSE.toString());
                    root.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());

                    Element bucketElem = document.createElement(XmlElement.BUCKET.toString());
                    bucketElem.appendChild(document.createTextNode(bucketName));
                    root.appendChild(bucketElem);

                    Element etagElem = document.createElement(XmlElement.ETAG.toString());
                    etagElem.appendChild(document.createTextNode(etag));
                    root.appendChild(etagElem);

                    Element keyElem = document.createElement(XmlElement.KEY.toString());
                    keyElem.appendChild(document.createTextNode(key));
                    root.appendChild(keyElem);

                    String baseUri = request.getRequest().getRequestUri();
                    // Adds exactly one slash between the request URI and the key: /photos and
                    // /photos/ with key a.jpg both give /photos/a.jpg.
                    String location = baseUri.endsWith("/")
                            ? baseUri + key
                            : baseUri + "/" + key;
                    Element locElem = document.createElement(XmlElement.LOCATION.toString());
                    locElem.appendChild(document.createTextNode(location));
                    root.appendChild(locElem);

                    document.appendChild(root);
                    DOMSource domSource = new DOMSource(document);
                    StringWriter stringWriter = new StringWriter();
                    StreamResult result = new StreamResult(stringWriter);
                    TransformerFactory.newInstance().newTransformer().transform(domSource, result);

                    content = stringWriter.toString().getBytes(StandardCharsets.UTF_8);
                    headerMap.put("Content-Length", String.valueOf(content.length));
                    break;

                case 303:
                    // The bucket name, object key and ETag are the values handed to the template
                    // expansion.
                    Map<SubResource, String> paramReplacements = ImmutableMap.of(
                            SubResource.BUCKET, bucketName,
                            SubResource.KEY, key,
                            SubResource.ETAG, etag);
                    headerMap.put("Location", UrlTemplates.expand(request.successActionRedirect, paramReplacements));
                    break;

                default:
                    throw new UnsupportedOperationException("POST object success action status not supported: " + request.successActionStatus);
            }

            // The body stream is null for every status except 201.
            return new Response2(
                    headerMap,
                    content != null && content.length > 0 ? new ByteArrayInputStream(content) : null,
                    timer,
                    S3Operation.UPLOAD.toString());

        } catch (Throwable t) {
            timer.recordFailure(S3Operation.UPLOAD.toString());
            Logging.logError(Logging.LEVEL_ERROR, null, t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

}
