/*
 * Builds S3-style XML response bodies for bucket and object requests. Each builder creates a DOM
 * document with a root element, most of them carrying the AWS namespace attribute, and fills it
 * from the request fields and, for listings, from an iterator. The document is serialized with a
 * default Transformer and encoded with the request's encoding. The builder stores Content-Length
 * in the caller's header map and wraps the bytes in a Response2 tagged with the S3 operation name
 * for the latency timer. The listing builders stop at request.maxKeys entries, fold keys that
 * contain the delimiter after the prefix into common prefixes, and consult the iterator again
 * after the loop to decide IsTruncated.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.google.common.collect.Sets;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.DIRBUCKETS;
import com.peldavik.proto.DIRBUCKETS$CORSConfiguration;
import com.peldavik.proto.DIRBUCKETS$CORSRule;
import com.peldavik.s3.S3Operation;
import com.peldavik.s3.acl.DateFormats;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.backend.filesystem.ObjectVersionIterator;
import com.peldavik.s3.backend.filesystem.VersionEntry;
import com.peldavik.s3.upload.CpuTopologyProvider;
import com.peldavik.s3.upload.DirectoryListingIterator;
import com.peldavik.s3.upload.MultipartUpload;
import com.peldavik.s3.upload.UploadPageToken;

import java.io.ByteArrayInputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * The class is abstract and its only constructor is private, so it is used only through its static
 * methods.
 */
public abstract class XmlResponses {

    private XmlResponses() {
        // static class. Private constructor to prevent instantiation.
    }

    /**
     * The VersioningConfiguration root carries only the namespace attribute and no child elements.
     */
    public static Response2 buildVersioningResponse(Map headerParameters, BucketRequest request, LatencyTimer responseTimer) throws S3Exception {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element rootXML = doc.createElement("VersioningConfiguration");
            rootXML.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            doc.appendChild(rootXML);

            DOMSource data = new DOMSource(doc);
            StringWriter xmlWriter = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(data, new StreamResult(xmlWriter));
            // The string is encoded with the request's encoding, so Content-Length counts encoded
            // bytes rather than characters.
            byte[] xml = xmlWriter.toString().getBytes(request.encodingType.getDisplayName());
            headerParameters.put("Content-Length", String.valueOf(xml.length));
            // The body stream is null only when the encoded document is empty.
            return new Response2(headerParameters, xml.length > 0 ? new ByteArrayInputStream(xml) : null, responseTimer, S3Operation.GET_VERSIONING.toString());
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Unlike the other small builders, this one also sets Content-Type and records a GET_CORS
     * failure on the timer before rethrowing.
     */
    public static Response2 buildCorsResponse(BucketRequest request, DIRBUCKETS$CORSConfiguration cors,
                                              Map headerParameters, LatencyTimer responseTimer) throws S3Exception {
        try {
            byte[] xml = corsToXml(cors).getBytes(request.encodingType.getDisplayName());
            headerParameters.put("Content-Length", String.valueOf(xml.length));
            headerParameters.put("Content-Type", ContentTypes.XML);
            return new Response2(headerParameters, xml.length > 0 ? new ByteArrayInputStream(xml) : null, responseTimer, S3Operation.GET_CORS.toString());
        } catch (IllegalStateException | TransformerException | TransformerFactoryConfigurationError | ParserConfigurationException | UnsupportedEncodingException e) {
            responseTimer.recordFailure(S3Operation.GET_CORS.toString());
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Writes a Tagging root holding an empty TagSet, without the namespace attribute, and encodes
     * it with the GetObjectRequest's encoding.
     */
    public static Response2 buildTaggingResponse(Map headerParameters, GetObjectRequest request,
                                                 LatencyTimer responseTimer) throws S3Exception {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element rootXML = doc.createElement("Tagging");
            Element tagSetXML = doc.createElement("TagSet");
            rootXML.appendChild(tagSetXML);
            doc.appendChild(rootXML);

            DOMSource data = new DOMSource(doc);
            StringWriter xmlWriter = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(data, new StreamResult(xmlWriter));
            byte[] xml = xmlWriter.toString().getBytes(request.encodingType.getDisplayName());
            headerParameters.put("Content-Length", String.valueOf(xml.length));
            return new Response2(headerParameters, xml.length > 0 ? new ByteArrayInputStream(xml) : null, responseTimer, S3Operation.GET_OBJECT_TAGS.toString());
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * The LocationConstraint element is always written empty.
     */
    public static Response2 buildLocationResponse(Map headerParameters, BucketRequest request, LatencyTimer responseTimer) throws S3Exception {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element rootXML = doc.createElement("LocationConstraint");
            rootXML.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            doc.appendChild(rootXML);

            DOMSource data = new DOMSource(doc);
            StringWriter xmlWriter = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(data, new StreamResult(xmlWriter));
            byte[] xml = xmlWriter.toString().getBytes(request.encodingType.getDisplayName());
            headerParameters.put("Content-Length", String.valueOf(xml.length));
            return new Response2(headerParameters, xml.length > 0 ? new ByteArrayInputStream(xml) : null, responseTimer, S3Operation.GET_LOCATION.toString());
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    public static Response2 buildListObjectsResponse(Map headerParameters, BucketRequest request,
                                                     DirectoryListingIterator listingIterator, boolean isV2, LatencyTimer responseTimer) throws S3Exception {
        // These asserts take effect only when assertions are enabled; otherwise a null argument
        // fails later inside the try block.
        assert request != null;
        assert listingIterator != null;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element rootXML = doc.createElement(XmlElement.LIST_BUCKET_RESULT.toString());
            rootXML.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            Element nameXML = doc.createElement(XmlElement.NAME.toString());
            nameXML.appendChild(doc.createTextNode(request.getContext().getBucket().getName()));
            rootXML.appendChild(nameXML);

            Element encodingTypeXML = doc.createElement(XmlElement.ENCODING_TYPE.toString());
            // The EncodingType element is always present but gets text only when the request's
            // encoding name differs from Response2.CHARSET's display name.
            if (!Response2.CHARSET.displayName().equals(request.encodingType.getEncodingName())) {
                encodingTypeXML.appendChild(doc.createTextNode(request.encodingType.getEncodingName()));
            }
            rootXML.appendChild(encodingTypeXML);

            // V2 always writes ContinuationToken, possibly empty, and writes StartAfter only when
            // it is set; version 1 writes Marker instead.
            if (isV2) {
                Element continuationTokenXML = doc.createElement(XmlElement.CONTINUATION_TOKEN.toString());
                if (!Strings.isNullOrEmpty(request.continuationToken)) {
                    continuationTokenXML.appendChild(doc.createTextNode(request.continuationToken));
                }
                rootXML.appendChild(continuationTokenXML);

                if (!Strings.isNullOrEmpty(request.startAfter)) {
                    Element startAfterXML = doc.createElement(XmlElement.START_AFTER.toString());
                    // StartAfter passes through the request's encoder, while ContinuationToken,
                    // Marker and Prefix are written as given.
                    startAfterXML.appendChild(doc.createTextNode(request.encodingType.encode(request.startAfter)));
                    rootXML.appendChild(startAfterXML);
                }
            } else {
                Element markerXML = doc.createElement(XmlElement.MARKER.toString());
                if (!Strings.isNullOrEmpty(request.marker)) {
                    markerXML.appendChild(doc.createTextNode(request.marker));
                }
                rootXML.appendChild(markerXML);
            }
            Element prefixXML = doc.createElement(XmlElement.PREFIX.toString());
            if (!Strings.isNullOrEmpty(request.prefix)) {
                prefixXML.appendChild(doc.createTextNode(request.prefix));
            }
            rootXML.appendChild(prefixXML);

            Element maxKeysXML = doc.createElement(XmlElement.MAX_KEYS.toString());
            maxKeysXML.appendChild(doc.createTextNode(Integer.toString(request.maxKeys)));
            rootXML.appendChild(maxKeysXML);

            // entries counts both Contents elements and distinct common prefixes against maxKeys;
            // nodeNames is a TreeSet, so prefixes come out sorted and each appears once.
            int entries = 0;
            Set<String> nodeNames = new TreeSet<>();
            // nextMarker takes the name of every entry read, folded ones included, so after the
            // loop it holds the last name taken from the iterator.
            String nextMarker = null;
            while (listingIterator.hasNext() && entries < request.maxKeys) {
                UploadPageToken d = listingIterator.nextEntry();
                // A null entry ends the page early, just as hasNext returning false does.
                if (d == null) {
                    break;
                }
                String objectName = null;
                if (d.getObject() == null) {
                    nextMarker = d.getCommonPrefix();
                } else {
                    objectName = d.getObject().getName();
                    nextMarker = objectName;
                }
                // An object listed here must begin with the request prefix; the check runs only
                // when assertions are enabled.
                assert Strings.isNullOrEmpty(request.prefix) || objectName == null || objectName.startsWith(request.prefix) : "Object " + objectName + " prefix " + request.prefix + " (marker "
                        + request.marker + ") do not match. [" + listingIterator + "]";

                // A common prefix supplied by the iterator is counted once unless it equals the
                // request prefix itself; for prefix "a/", an entry whose common prefix is "a/" is
                // not added.
                if (d.getCommonPrefix() != null && !d.getCommonPrefix().equals(request.prefix)) {
                    if (nodeNames.add(d.getCommonPrefix())) {
                        entries++;
                    }
                    continue;
                }
                if (objectName == null) {
                    continue;
                }
                // The delimiter is searched only after the prefix: with prefix "photos/" and
                // delimiter "/", key "photos/2020/a.jpg" finds "/" at index 11 and folds into
                // "photos/2020/", while "photos/a.jpg" has no later "/" and is listed as Contents.
                if (!Strings.isNullOrEmpty(request.delimiter)) {
                    int delimiterIndex = objectName.indexOf(request.delimiter,
                            Strings.isNullOrEmpty(request.prefix) ? 0 : request.prefix.length());
                    if (delimiterIndex >= 0) {
                        if (nodeNames.add(objectName.substring(0, delimiterIndex) + request.delimiter)) {
                            entries++;
                        }
                        continue;
                    }
                }
                // Only keys that reach this point become Contents elements and count as one entry
                // each.
                entries++;
                StoredObject file = d.getObject();
                Element contentsXML = doc.createElement(XmlElement.CONTENTS.toString());
                Element keyXML = doc.createElement("Key");
                keyXML.appendChild(doc.createTextNode(request.encodingType.encode(objectName)));
                contentsXML.appendChild(keyXML);
                Element sizeXML = doc.createElement("Size");
                sizeXML.appendChild(doc.createTextNode(Long.toString(file.getSize())));
                contentsXML.appendChild(sizeXML);
                Element lastModifiedXML = doc.createElement("LastModified");
                lastModifiedXML.appendChild(doc.createTextNode(DateFormats.formatIso8601(file.getLastModifiedMs())));
                contentsXML.appendChild(lastModifiedXML);
                Element storageClassXML = doc.createElement(XmlElement.STORAGE_CLASS.toString());
                storageClassXML.appendChild(doc.createTextNode(file.getStorageClass().toString()));
                contentsXML.appendChild(storageClassXML);
                Element eTagXML = doc.createElement("ETag");
                eTagXML.appendChild(doc.createTextNode(file.getQuotedEtag()));
                contentsXML.appendChild(eTagXML);
                // Owner is always written for version 1 and for V2 only with fetch-owner; its ID
                // and DisplayName both hold the same owner value.
                if (!isV2 || request.fetchOwner) {
                    Element ownerXML = doc.createElement(XmlElement.OWNER.toString());
                    Element ownerIdXML = doc.createElement(XmlElement.ID.toString());
                    ownerIdXML.appendChild(doc.createTextNode(file.getOwner().getValue()));
                    ownerXML.appendChild(ownerIdXML);
                    Element ownerDisplayNameXML = doc.createElement(XmlElement.DISPLAY_NAME.toString());
                    ownerDisplayNameXML.appendChild(doc.createTextNode(file.getOwner().getValue()));
                    ownerXML.appendChild(ownerDisplayNameXML);
                    contentsXML.appendChild(ownerXML);
                }
                rootXML.appendChild(contentsXML);
            }

            // KeyCount is the number of Contents elements plus distinct common prefixes added on
            // this page.
            if (isV2) {
                Element keyCount = doc.createElement(XmlElement.KEY_COUNT.toString());
                keyCount.appendChild(doc.createTextNode(Integer.toString(entries)));
                rootXML.appendChild(keyCount);
            }
            // The page is truncated only if the iterator has another entry and that entry is
            // non-null; the nextEntry call consumes that entry from the iterator.
            boolean isTruncated = listingIterator.hasNext() && (listingIterator.nextEntry() != null);
            Element isTruncatedXML = doc.createElement("IsTruncated");
            isTruncatedXML.appendChild(doc.createTextNode(isTruncated ? Boolean.TRUE.toString() : Boolean.FALSE.toString()));
            rootXML.appendChild(isTruncatedXML);
            // NextContinuationToken is the raw name of the last entry read, whether object or
            // common prefix.
            if (isV2 && isTruncated) {
                Element nextContinuationTokenXML = doc.createElement(XmlElement.NEXT_CONTINUATION_TOKEN.toString());
                nextContinuationTokenXML.appendChild(doc.createTextNode(nextMarker));
                rootXML.appendChild(nextContinuationTokenXML);
            }
            // Delimiter, NextMarker and CommonPrefixes appear only when a delimiter was given, so
            // common prefixes gathered from iterator entries are also written only in that case.
            if (!Strings.isNullOrEmpty(request.delimiter)) {
                Element delimiterXML = doc.createElement("Delimiter");
                delimiterXML.appendChild(doc.createTextNode(request.encodingType.encode(request.delimiter)));
                rootXML.appendChild(delimiterXML);
                // NextMarker is a version 1 element and appears only on truncated pages.
                if (!isV2 && isTruncated) {
                    Element nextMarkerXML = doc.createElement("NextMarker");
                    nextMarkerXML.appendChild(doc.createTextNode(nextMarker));
                    rootXML.appendChild(nextMarkerXML);
                }
                for (String nodeName : nodeNames) {
                    Element directoryXML = doc.createElement("CommonPrefixes");
                    Element prefixXML2 = doc.createElement("Prefix");
                    prefixXML2.appendChild(doc.createTextNode(request.encodingType.encode(nodeName)));
                    directoryXML.appendChild(prefixXML2);
                    rootXML.appendChild(directoryXML);
                }
            }
            doc.appendChild(rootXML);

            DOMSource data = new DOMSource(doc);
            StringWriter xmlWriter = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(data, new StreamResult(xmlWriter));
            byte[] xml = xmlWriter.toString().getBytes(request.encodingType.getDisplayName());
            headerParameters.put("Content-Length", String.valueOf(xml.length));
            return new Response2(headerParameters, xml.length > 0 ? new ByteArrayInputStream(xml) : null, responseTimer, S3Operation.LIST.toString());
        } catch (Throwable e) {
            responseTimer.recordFailure(S3Operation.LIST.toString());
            if (listingIterator.getLastException() != null) {
                throw listingIterator.getLastException();
            }
            Logging.logError(Logging.LEVEL_ERROR, request, e, "Message could not be created.");
            throw new RuntimeException(e);
        }
    }

    /**
     * Lists multipart uploads; maxKeys acts as MaxUploads, and request.marker and uploadIdMarker
     * are echoed as KeyMarker and UploadIdMarker only when non-empty.
     */
    public static Response2 buildListUploadsResponse(Map headerParameters, BucketRequest request,
                                                     Iterator<MultipartUpload> listingIterator, LatencyTimer responseTimer) {
        assert request != null;
        assert listingIterator != null;
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element rootXML = doc.createElement("ListMultipartUploadsResult");
            rootXML.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());

            // <Bucket>
            Element bucketXML = doc.createElement("Bucket");
            bucketXML.appendChild(doc.createTextNode(request.getContext().getBucket().getName()));
            rootXML.appendChild(bucketXML);

            if (!Strings.isNullOrEmpty(request.marker)) {
                // <KeyMarker>
                Element keyMarkerXML = doc.createElement("KeyMarker");
                keyMarkerXML.appendChild(doc.createTextNode(request.marker));
                rootXML.appendChild(keyMarkerXML);
            }
            if (!Strings.isNullOrEmpty(request.uploadIdMarker)) {
                // <UploadIdMarker>
                Element uploadIdXML = doc.createElement("UploadIdMarker");
                uploadIdXML.appendChild(doc.createTextNode(request.uploadIdMarker));
                rootXML.appendChild(uploadIdXML);
            }

            // <EncodingType>
            Element encodingTypeXML = doc.createElement(XmlElement.ENCODING_TYPE.toString());
            // Unlike the object listing, EncodingType here always holds the encoding name.
            encodingTypeXML.appendChild(doc.createTextNode(request.encodingType.getEncodingName()));
            rootXML.appendChild(encodingTypeXML);

            // <MaxUploads>
            Element maxUploadsXML = doc.createElement("MaxUploads");
            maxUploadsXML.appendChild(doc.createTextNode(Integer.toString(request.maxKeys)));
            rootXML.appendChild(maxUploadsXML);

            if (!Strings.isNullOrEmpty(request.prefix)) {
                // <Prefix>
                Element prefixXML = doc.createElement("Prefix");
                prefixXML.appendChild(doc.createTextNode(request.prefix));
                rootXML.appendChild(prefixXML);
            }

            int entries = 0;
            // A HashSet keeps each folded prefix once, but the order of the CommonPrefixes written
            // later is unspecified, unlike the sorted TreeSet in the object listings.
            Set<String> directoryPrefixes = Sets.newHashSet();
            MultipartUpload last = null;
            while (listingIterator.hasNext() && entries < request.maxKeys) {
                MultipartUpload obj = listingIterator.next();
                // Null uploads are skipped without counting and the loop continues, whereas the
                // object listing stops at a null entry.
                if (obj == null) {
                    continue;
                }
                // last is updated for every non-null upload, folded ones included, and supplies
                // the next markers if the page is truncated.
                last = obj;
                if (!Strings.isNullOrEmpty(request.delimiter)) {
                    // The destination entry's name is folded by the delimiter in the same way as
                    // object keys, searching only after the prefix.
                    int index = obj.getDestination().getEntry().getName().indexOf(request.delimiter,
                            Strings.isNullOrEmpty(request.getPrefix()) ? 0 : request.getPrefix().length());
                    if (index >= 0) {
                        if (directoryPrefixes.add(obj.getDestination().getEntry().getName().substring(0, index) + request.delimiter)) {
                            entries++;
                        }
                        continue;
                    }
                }
                entries++;
                Element uploadElement = doc.createElement("Upload");
                Element keyXML = doc.createElement("Key");
                keyXML.appendChild(doc.createTextNode(obj.getDestination().getEntry().getName()));
                uploadElement.appendChild(keyXML);
                Element uploadIdXML = doc.createElement("UploadId");
                uploadIdXML.appendChild(doc.createTextNode(obj.getId()));
                uploadElement.appendChild(uploadIdXML);
                Element storageClassXML = doc.createElement("StorageClass");
                storageClassXML.appendChild(doc.createTextNode(obj.getEntry().getStorageClass().toString()));
                uploadElement.appendChild(storageClassXML);
                Element initiatedXML = doc.createElement("Initiated");
                // Initiated formats the upload number with the same ISO 8601 formatter used for
                // LastModified values.
                initiatedXML.appendChild(doc.createTextNode(DateFormats.formatIso8601(obj.getUploadNumber())));
                uploadElement.appendChild(initiatedXML);
                // Initiator and Owner are both filled from the same entry owner value, for ID and
                // DisplayName alike.
                Element initiatorXML = doc.createElement("Initiator");
                Element initiatorIdXML = doc.createElement("ID");
                initiatorIdXML.appendChild(doc.createTextNode(obj.getEntry().getOwner().getValue()));
                initiatorXML.appendChild(initiatorIdXML);
                Element initiatorDisplayNameXML = doc.createElement("DisplayName");
                initiatorDisplayNameXML.appendChild(doc.createTextNode(obj.getEntry().getOwner().getValue()));
                initiatorXML.appendChild(initiatorDisplayNameXML);
                uploadElement.appendChild(initiatorXML);

                Element ownerXML = doc.createElement(XmlElement.OWNER.toString());
                Element initiatorOwnerIdXML = doc.createElement("ID");
                initiatorOwnerIdXML.appendChild(doc.createTextNode(obj.getEntry().getOwner().getValue()));
                ownerXML.appendChild(initiatorOwnerIdXML);
                Element initiatorOwnerDisplayNameXML = doc.createElement("DisplayName");
                initiatorOwnerDisplayNameXML.appendChild(doc.createTextNode(obj.getEntry().getOwner().getValue()));
                ownerXML.appendChild(initiatorOwnerDisplayNameXML);
                uploadElement.appendChild(ownerXML);
                rootXML.appendChild(uploadElement);
            }

            // peeking for the next entry
            MultipartUpload next = null;
            if (listingIterator.hasNext()) {
                next = listingIterator.next();
            }
            Element isTruncatedXML = doc.createElement("IsTruncated");
            if (next != null) {
                // The next markers are written only when at least one non-null upload was read on
                // this page.
                if (last != null) {
                    Element nextKeyMarkerXML = doc.createElement("NextKeyMarker");
                    nextKeyMarkerXML.appendChild(doc.createTextNode(last.getDestination().getEntry().getName()));
                    rootXML.appendChild(nextKeyMarkerXML);
                    Element nextUploadIdMarkerXML = doc.createElement("NextUploadIdMarker");
                    nextUploadIdMarkerXML.appendChild(doc.createTextNode(last.getId()));
                    rootXML.appendChild(nextUploadIdMarkerXML);
                }
                isTruncatedXML.appendChild(doc.createTextNode(Boolean.toString(true)));
            } else {
                isTruncatedXML.appendChild(doc.createTextNode(Boolean.toString(false)));
            }
            rootXML.appendChild(isTruncatedXML);
            // Delimiter and CommonPrefixes are written only when a delimiter was given, and they
            // follow IsTruncated.
            if (!Strings.isNullOrEmpty(request.delimiter)) {
                Element delimiterXML = doc.createElement("Delimiter");
                delimiterXML.appendChild(doc.createTextNode(request.delimiter));
                rootXML.appendChild(delimiterXML);

                for (String nodeName : directoryPrefixes) {
                    Element directoryXML = doc.createElement("CommonPrefixes");
                    Element prefixXML = doc.createElement("Prefix");
                    prefixXML.appendChild(doc.createTextNode(nodeName));
                    directoryXML.appendChild(prefixXML);
                    rootXML.appendChild(directoryXML);
                }
            }
            doc.appendChild(rootXML);

            DOMSource data = new DOMSource(doc);
            StringWriter xmlWriter = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.transform(data, new StreamResult(xmlWriter));
            byte[] xml = xmlWriter.toString().getBytes(request.encodingType.getDisplayName());
            headerParameters.put("Content-Length", String.valueOf(xml.length));
            return new Response2(headerParameters, xml.length > 0 ? new ByteArrayInputStream(xml) : null, responseTimer, S3Operation.LIST.toString());
        } catch (Throwable e) {
            responseTimer.recordFailure(S3Operation.LIST.toString());
            Logging.logError(Logging.LEVEL_ERROR, request, e, "Message could not be created.");
            throw new RuntimeException(e);
        }
    }


    /**
     * Writes a ListVersionsResult: the versions the iterator yields, newest first per key, at most
     * maxKeys of them (with common prefixes). A version whose object is gone meanwhile is left out.
     */
    public static Response2 buildListVersionsResponse(Map headerParameters, BucketRequest request,
                                                      ObjectVersionIterator versions, CpuTopologyProvider objects,
                                                      LatencyTimer responseTimer) throws S3Exception {
        try {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element root = doc.createElement("ListVersionsResult");
            root.setAttribute(XmlElement.XMLNS.toString(), XmlElement.XMLNS_AWS.toString());
            // appendText writes an empty element for null or empty text, so Prefix, KeyMarker and
            // VersionIdMarker are always present.
            appendText(doc, root, XmlElement.NAME.toString(), request.getContext().getBucketName());
            appendText(doc, root, XmlElement.PREFIX.toString(), request.prefix);
            appendText(doc, root, "KeyMarker", request.marker);
            // Through the getter, VersionIdMarker stays empty whenever no key marker was given.
            appendText(doc, root, "VersionIdMarker", request.getUploadIdMarker());
            appendText(doc, root, XmlElement.MAX_KEYS.toString(), Integer.toString(request.maxKeys));
            if (!Strings.isNullOrEmpty(request.delimiter)) {
                appendText(doc, root, "Delimiter", request.delimiter);
            }
            int entries = 0;
            String lastKey = null;
            String lastVersion = null;
            Set<String> prefixes = new TreeSet<>();
            // The entry count is tested before hasNext, so nothing more is consumed once the page
            // is full.
            while (entries < request.maxKeys && versions.hasNext()) {
                VersionEntry v = versions.consumeNext();
                // An entry without a version id stands for a common prefix and is counted once per
                // distinct name; the TreeSet writes them in sorted order.
                if (v.getVersionId() == null) {
                    if (prefixes.add(v.getObjectName())) {
                        entries++;
                    }
                    continue;
                }
                // Key, LastModified, ETag, Size, StorageClass and Owner for each version come from
                // this looked-up object; when the lookup returns null the entry is skipped and not
                // counted.
                StoredObject object = objects.lookup(v.getObjectName(), false);
                if (object == null) {
                    continue;
                }
                // IsLatest is true for the first entry of each key in iteration order: a:v3, a:v2,
                // b:v1 yields true, false, true.
                boolean latest = !v.getObjectName().equals(lastKey);
                lastKey = v.getObjectName();
                lastVersion = v.getVersionId();
                entries++;
                // A delete marker omits ETag, Size and StorageClass but keeps Key, VersionId,
                // IsLatest, LastModified and Owner.
                Element e = doc.createElement(v.isDeleteMarker() ? "DeleteMarker" : "Version");
                appendText(doc, e, "Key", request.encodingType.encode(object.getName()));
                appendText(doc, e, XmlElement.VERSION_ID.toString(), v.getVersionId());
                appendText(doc, e, "IsLatest", Boolean.toString(latest));
                appendText(doc, e, "LastModified", DateFormats.formatIso8601(object.getLastModifiedMs()));
                if (!v.isDeleteMarker()) {
                    appendText(doc, e, "ETag", object.getQuotedEtag());
                    appendText(doc, e, "Size", Long.toString(object.getSize()));
                    appendText(doc, e, XmlElement.STORAGE_CLASS.toString(), object.getStorageClass().toString());
                }
                Element owner = doc.createElement(XmlElement.OWNER.toString());
                appendText(doc, owner, XmlElement.ID.toString(), object.getOwner().getValue());
                appendText(doc, owner, XmlElement.DISPLAY_NAME.toString(), object.getOwner().getValue());
                e.appendChild(owner);
                root.appendChild(e);
            }
            // Truncation relies only on hasNext, so no extra entry is consumed here.
            boolean truncated = versions.hasNext();
            appendText(doc, root, "IsTruncated", Boolean.toString(truncated));
            // The next markers need at least one written version; a page holding only common
            // prefixes reports truncation without them.
            if (truncated && lastKey != null) {
                appendText(doc, root, "NextKeyMarker", lastKey);
                appendText(doc, root, "NextVersionIdMarker", lastVersion);
            }
            for (String prefix : prefixes) {
                Element common = doc.createElement("CommonPrefixes");
                appendText(doc, common, XmlElement.PREFIX.toString(), request.encodingType.encode(prefix));
                root.appendChild(common);
            }
            doc.appendChild(root);
            StringWriter xmlWriter = new StringWriter();
            TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(xmlWriter));
            byte[] xml = xmlWriter.toString().getBytes(request.encodingType.getDisplayName());
            headerParameters.put("Content-Length", String.valueOf(xml.length));
            headerParameters.put("Content-Type", ContentTypes.XML);
            // Unlike the other builders, this one always passes a stream, even for an empty body,
            // and also sets Content-Type.
            return new Response2(headerParameters, new ByteArrayInputStream(xml), responseTimer, S3Operation.LIST.toString());
        } catch (S3Exception e) {
            throw e;
        } catch (Throwable e) {
            throw new S3Exception(S3ErrorCode.InternalError, e);
        }
    }

    /**
     * Appends a child element named name to parent and gives it text only when the text is
     * non-empty, so null yields an empty element.
     */
    private static void appendText(Document doc, Element parent, String name, String text) {
        Element e = doc.createElement(name);
        if (!Strings.isNullOrEmpty(text)) {
            e.appendChild(doc.createTextNode(text));
        }
        parent.appendChild(e);
    }

    /**
     * Serializes the CORS configuration with no namespace attribute, writing rules and their
     * methods, headers and expose headers in list order; AllowedOrigin and MaxAgeSeconds are
     * written only when set. Parser and transformer exceptions propagate to buildCorsResponse.
     */
    static String corsToXml(DIRBUCKETS$CORSConfiguration cors) throws ParserConfigurationException, TransformerException {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
            doc.setXmlStandalone(true);
            Element rootXML = doc.createElement("CORSConfiguration");
            doc.appendChild(rootXML);

            for (DIRBUCKETS$CORSRule corsRule : cors.getCorsRuleList()) {
                Element corsRuleXML = doc.createElement("CORSRule");

                if (corsRule.hasAllowedOrigin()) {
                    Element e = doc.createElement("AllowedOrigin");
                    e.appendChild(doc.createTextNode(corsRule.getAllowedOrigin()));
                    corsRuleXML.appendChild(e);
                }

                for (String allowedMethod : corsRule.getAllowedMethodList()) {
                    Element e = doc.createElement("AllowedMethod");
                    e.appendChild(doc.createTextNode(allowedMethod));
                    corsRuleXML.appendChild(e);
                }

                for (String allowedHeader : corsRule.getAllowedHeaderList()) {
                    Element e = doc.createElement("AllowedHeader");
                    e.appendChild(doc.createTextNode(allowedHeader));
                    corsRuleXML.appendChild(e);
                }

                for (String exposeHeader : corsRule.getExposeHeaderList()) {
                    Element e = doc.createElement("ExposeHeader");
                    e.appendChild(doc.createTextNode(exposeHeader));
                    corsRuleXML.appendChild(e);
                }

                if (corsRule.hasMaxAgeSeconds()) {
                    Element e = doc.createElement("MaxAgeSeconds");
                    // setTextContent on the new element gives the same result as appending a text
                    // node.
                    e.setTextContent(String.valueOf(corsRule.getMaxAgeSeconds()));
                    corsRuleXML.appendChild(e);
                }
                rootXML.appendChild(corsRuleXML);
            }

            DOMSource data = new DOMSource(doc);
            StringWriter xmlWriter = new StringWriter();
            Transformer transformer = TransformerFactory.newInstance().newTransformer();

            transformer.transform(data, new StreamResult(xmlWriter));

            return xmlWriter.toString();

    }
}
