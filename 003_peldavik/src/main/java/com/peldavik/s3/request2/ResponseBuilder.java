/*
 * Turns request results into Response2 objects for two object-level replies.
 * buildListPartsResponse serializes a DOM ListPartsResult. It takes bucket and key from the
 * request, owner and storage class from the upload entry, and at most maxParts parts from the
 * iterator, and it signals truncation with a NextPartNumberMarker. buildObjectResponse fills the
 * caller's header map for a stat or download, preferring GetObjectRequest overrides to stored
 * metadata, then copies user metadata and answers 206 for ranged reads. Both methods record
 * failures on the timer, log them and rethrow them as RuntimeException.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.DateFormats;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.upload.MultipartUpload;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ResponseBuilder {
    
    private ResponseBuilder() {
    }
    
    public static Response2 buildListPartsResponse(
            final Map headerFields, final GetObjectRequest request,
            final MultipartUpload upload, final Iterator<StoredObject> parts,
            LatencyTimer timer) {
        // These checks run only when assertions are enabled. Otherwise a null argument fails
        // inside the try and is reported as a LIST failure.
        assert request != null;
        assert upload != null;
        assert parts != null;
        
        try {
            final DocumentBuilderFactory dbf = DocumentBuilderFactory
                    .newInstance();
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final Document doc = db.newDocument();
            doc.setXmlStandalone(true);
            
            final Element listPartsResult = doc
                    .createElement("ListPartsResult");
            listPartsResult.setAttribute("xmlns",
                    "http://s3.amazonaws.com/doc/2006-03-01/");
            
            final Element bucketName = doc.createElement("Bucket");
            bucketName.appendChild(doc.createTextNode(request.getContext().getBucket().getName()));
            listPartsResult.appendChild(bucketName);
            
            // The element is always added, but it gets text only when the request's encoding
            // differs from Response2.CHARSET, so the default encoding yields an empty
            // Encoding-Type.
            final Element encodingTypeName = doc.createElement("Encoding-Type");
            if (!Response2.CHARSET.displayName().equals(request.encodingType.getEncodingName())) {
                encodingTypeName.appendChild(doc
                        .createTextNode(request.encodingType.getEncodingName()));
            }
            listPartsResult.appendChild(encodingTypeName);
            
            final Element objectKey = doc.createElement("Key");
            // The key name comes from the request context, not from the upload.
            objectKey.appendChild(doc.createTextNode(request.getContext().toKeyHandle().getName()));
            listPartsResult.appendChild(objectKey);
            
            final Element uploadIdNode = doc.createElement("UploadId");
            uploadIdNode.appendChild(doc.createTextNode(upload.getId()));
            listPartsResult.appendChild(uploadIdNode);
            
            // Initiator and Owner both take ID and DisplayName from the same owner value of the
            // upload entry, so all four texts are equal.
            final Element initiatorNode = doc.createElement("Initiator");
            final Element initiatorId = doc.createElement("ID");
            initiatorId.appendChild(doc.createTextNode(upload.getEntry()
                    .getOwner().getValue()));
            initiatorNode.appendChild(initiatorId);
            final Element initiatorDisplayName = doc.createElement("DisplayName");
            initiatorDisplayName.appendChild(doc.createTextNode(upload
                    .getEntry().getOwner().getValue()));
            initiatorNode.appendChild(initiatorDisplayName);
            listPartsResult.appendChild(initiatorNode);
            
            final Element ownerNode = doc.createElement("Owner");
            final Element ownerId = doc.createElement("ID");
            ownerId.appendChild(doc.createTextNode(upload.getEntry().getOwner()
                    .getValue()));
            ownerNode.appendChild(ownerId);
            final Element ownerDisplayName = doc.createElement("DisplayName");
            ownerDisplayName.appendChild(doc.createTextNode(upload.getEntry()
                    .getOwner().getValue()));
            ownerNode.appendChild(ownerDisplayName);
            listPartsResult.appendChild(ownerNode);
            
            final Element storageClassNode = doc.createElement("StorageClass");
            storageClassNode.appendChild(doc.createTextNode(upload.getEntry()
                    .getStorageClass().toString()));
            listPartsResult.appendChild(storageClassNode);
            
            // Echoes the marker the request already clamped, for example 0 when it was absent or
            // exceeded maxMultipartParts.
            final Element partNumberMarkerNode = doc
                    .createElement("PartNumberMarker");
            partNumberMarkerNode.appendChild(doc.createTextNode(Integer
                    .toString(request.partNumberMarker)));
            listPartsResult.appendChild(partNumberMarkerNode);
            
            final Element maxPartsNode = doc.createElement("MaxParts");
            maxPartsNode.appendChild(doc.createTextNode(Integer
                    .toString(request.maxParts)));
            listPartsResult.appendChild(maxPartsNode);
            
            // partCount stops the loop at maxParts. lastPartNumber keeps the number of the last
            // part written, for use as the truncation marker.
            int partCount = 0;
            String lastPartNumber = null;
            // Parts appear in iterator order; a null element ends the loop early.
            while (parts.hasNext() && partCount < request.maxParts) {
                final StoredObject p = parts.next();
                if (p == null)
                    break;
            
                ++partCount;
                final Element partNode = doc.createElement("Part");
                
                final Element partNumber = doc.createElement("PartNumber");
                // The part number is the last segment of the part's name after the platform
                // File.separator. For example, 'uploads/abc/7' on a '/' system gives '7', and a
                // name without a separator is used whole.
                final int sepPos = p.getName().lastIndexOf(File.separator);
                final int start = sepPos < 0 ? 0 : sepPos + 1;
                lastPartNumber = p.getName().substring(start);
                partNumber.appendChild(doc.createTextNode(lastPartNumber));
                partNode.appendChild(partNumber);
                
                final Element lastModified = doc.createElement("LastModified");
                lastModified.appendChild(doc.createTextNode(DateFormats
                        .formatIso8601(p.getLastModifiedMs())));
                partNode.appendChild(lastModified);
                
                final Element eTag = doc.createElement("ETag");
                // getQuotedEtag already supplies the quotes.
                eTag.appendChild(doc.createTextNode(p.getQuotedEtag()));
                partNode.appendChild(eTag);
                
                final Element size = doc.createElement("Size");
                size.appendChild(doc.createTextNode(Long
                        .toString(p.getSize())));
                partNode.appendChild(size);
                
                listPartsResult.appendChild(partNode);
            }
            
            final Element isTruncatedNode = doc.createElement("IsTruncated");
            // The result is truncated only when exactly maxParts parts were written and the
            // iterator still has more. For example, maxParts 2 over parts 1, 2, 3 writes 1 and 2
            // and sets NextPartNumberMarker to 2; over parts 1 and 2 only, IsTruncated is false.
            // NextPartNumberMarker is appended before IsTruncated, so it comes first in the
            // output.
            if (partCount == request.maxParts && parts.hasNext()) {
                assert lastPartNumber != null;
                isTruncatedNode.appendChild(doc.createTextNode(Boolean
                        .toString(true)));
                final Element nextPartNumberMarkerNode = doc
                        .createElement("NextPartNumberMarker");
                nextPartNumberMarkerNode.appendChild(doc
                        .createTextNode(lastPartNumber));
                listPartsResult.appendChild(nextPartNumberMarkerNode);
            } else {
                isTruncatedNode.appendChild(doc.createTextNode(Boolean
                        .toString(false)));
            }
            listPartsResult.appendChild(isTruncatedNode);
            
            doc.appendChild(listPartsResult);
            
            final DOMSource source = new DOMSource(doc);
            final StringWriter workWriter = new StringWriter();
            final StreamResult result = new StreamResult(workWriter);
            final Transformer transformer = TransformerFactory.newInstance()
                    .newTransformer();
            transformer.transform(source, result);
            // Unlike the bucket list, this body uses the charset of the request's encoding type,
            // and Content-Length counts those bytes.
            byte[] content = workWriter.toString().getBytes(request.encodingType.getCharset());
            headerFields.put("Content-Length", String.valueOf(content.length));
            return new Response2(headerFields,
                    content.length > 0 ? new ByteArrayInputStream(content)
                            : null, timer, S3Operation.LIST
                            .toString());
        } catch (Throwable t) {
            // Every Throwable is counted as a LIST failure before being wrapped.
            timer.recordFailure(S3Operation.LIST
                    .toString());
            Logging.logError(Logging.LEVEL_ERROR, request,
                    t, "Message could not be created.");
            throw new RuntimeException(t);
        }
    }

    public static Response2 buildObjectResponse(
            final Map headerFields, ObjectRequestContext request, final StoredObject object, InputStream content, LatencyTimer timer) {
        assert request != null;
        assert object != null;
        // A null content stream marks a metadata-only STAT; otherwise the call is timed as a
        // DOWNLOAD.
        String operation = content == null ? S3Operation.STAT.toString() : S3Operation.DOWNLOAD.toString();
        try {
            headerFields.put("ETag", object.getQuotedEtag());
            long size = object.getSize();
            // Requires a non-null getPreconditions(); GetObjectRequest supplies one only for a
            // plain GET.
            boolean isRanged = request.getPreconditions().getRange().isPresent();
            if(isRanged) {
                // For a range, size becomes the length that getLength computes from the full
                // object size.
                size = request.getPreconditions().getRange().getLength(size);
            }
            // When size is 0 or less, no Content-Length and no body are sent. Any given stream is
            // closed and dropped, yet the operation name stays DOWNLOAD.
            if (size > 0) {
                headerFields.put("Content-Length",
                        Long.toString(size));
            } else {
                if (content != null) {
                    content.close();
                }
                content = null;
            }
            if(isRanged) {
                // Content-Range is formatted from the full object size, not from the ranged size.
                headerFields.put("Content-Range", request.getPreconditions().getRange().formatContentRange(object.getSize()));
            }
            
            headerFields.put("Last-Modified", DateFormats.formatRfc1123(object
                    .getLastModifiedMs()));
            // For each of the six content headers, a non-empty GetObjectRequest override wins, and
            // otherwise the stored value is used. Only Content-Type has a fallback,
            // application/octet-stream; the other headers stay unset. Other ObjectRequestContext
            // types never supply overrides.
            if (request instanceof GetObjectRequest &&
                    !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentType)) {
                headerFields.put("Content-Type", ((GetObjectRequest) request).responseContentType);
            } else if (!Strings.isNullOrEmpty(object.getContentType())) {
                headerFields.put("Content-Type", object.getContentType());
            } else {
                headerFields.put("Content-Type", "application/octet-stream");
            }
            
            if(request instanceof GetObjectRequest &&
                    !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentLanguage)) {
                headerFields.put("Content-Language", ((GetObjectRequest)request).responseContentLanguage);
            } else if (!Strings.isNullOrEmpty(object.getContentLanguage())) {
                headerFields.put("Content-Language", object.getContentLanguage());
            }
            if(request instanceof GetObjectRequest &&
                    !Strings.isNullOrEmpty(((GetObjectRequest) request).responseExpires)) {
                headerFields.put("Expires", ((GetObjectRequest)request).responseExpires);
            } else if (!Strings.isNullOrEmpty(object.getExpires())) {
                headerFields.put("Expires", object.getExpires());
            }
            if(request instanceof GetObjectRequest &&
                    !Strings.isNullOrEmpty(((GetObjectRequest) request).responseCacheControl)) {
                headerFields.put("Cache-Control", ((GetObjectRequest)request).responseCacheControl);
            } else if (!Strings.isNullOrEmpty(object.getCacheControl())) {
                headerFields.put("Cache-Control", object.getCacheControl());
            }
            if(request instanceof GetObjectRequest &&
                    !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentDisposition)) {
                headerFields.put("Content-Disposition", ((GetObjectRequest)request).responseContentDisposition);
            } else if (!Strings.isNullOrEmpty(object.getContentDisposition())) {
                headerFields.put("Content-Disposition", object.getContentDisposition());
            }
            if(request instanceof GetObjectRequest &&
                    !Strings.isNullOrEmpty(((GetObjectRequest) request).responseContentEncoding)) {
                headerFields.put("Content-Encoding", ((GetObjectRequest)request).responseContentEncoding);
            }  else if (!Strings.isNullOrEmpty(object.getContentEncoding())) {
                headerFields.put("Content-Encoding", object.getContentEncoding());
            }
            // User meta entries
            headerFields.putAll(object.getUserMetadata());
            // User metadata is copied after the headers above, so an entry with the same key
            // replaces that header. A ranged read answers 206; otherwise the status is whatever
            // the two-argument Response2 constructor sets.
            if(isRanged) {
                return new Response2(206, headerFields, content, timer, operation);
            } else {
                return new Response2(headerFields, content, timer, operation);
            }
        } catch (Throwable t) {
            // The failure is recorded under STAT or DOWNLOAD, as chosen at the start.
            timer.recordFailure(operation);
            Logging.logError(Logging.LEVEL_ERROR, request,
                    "Message could not be created.", t);
            throw new RuntimeException(t);
        }
    }
}
