/*
 * Parses an authenticated GET on an object into one of five operations, chosen by sub-resource in
 * the order uploadId, acl, tagging, torrent, and otherwise a plain download. A parts listing reads
 * and clamps maxParts and partNumberMarker. A plain download reads the conditional headers and the
 * response-header override parameters, which ResponseBuilder.buildObjectResponse prefers over
 * stored metadata. Fields that don't apply to the chosen branch are set to null, -1 or 0, so every
 * final field is assigned. As an ObjectRequestContext, the class hands the object, preconditions
 * and auth context to response building.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AuthContext;

import lombok.SneakyThrows;

public class GetObjectRequest extends EncodingTypeRequest implements ObjectRequestContext {

    private final GetOperation operation;
    private final StoredObject objectInfo;
    private final String uploadId;
    /**
     * Conditional headers of a plain GET, and null for every other operation.
     */
    private final ConditionalHeaders responseOverrides;
    
    /**
     * Upper bound on listed parts, already clamped to listingLimit; -1 for any operation other
     * than a parts listing.
     */
    final int maxParts;
    /**
     * Written back as PartNumberMarker by buildListPartsResponse; 0 when the parameter is absent,
     * when it is too large, or when this is not a parts listing.
     */
    final int partNumberMarker;

    /**
     * Values from the response-header query parameters. They are set only for a plain GET and,
     * when non-empty, replace stored object metadata in buildObjectResponse.
     */
    final String responseContentType;
    final String responseContentLanguage;
    final String responseExpires;
    final String responseCacheControl;
    final String responseContentDisposition;
    final String responseContentEncoding;

    @SneakyThrows
    public GetObjectRequest(final AuthContext request) {
        super(request);
        // Resolved for every operation, before any branch is chosen.
        this.objectInfo = request.getResource().toKeyHandle();
        // The order of these checks decides precedence; for example, a request with both uploadId
        // and acl lists parts.
        if (request.hasSubResource(SubResource.UPLOAD_ID)) {
            // list parts
            this.operation = GetOperation.ListMultipartUpload;
            responseOverrides = null;
            this.uploadId = request.getParameter(SubResource.UPLOAD_ID);

            try {
                // Defaults to listingLimit. With a limit of 1000, max-parts=50 gives 50,
                // max-parts=5000 gives 1000, and max-parts=0 fails the check below.
                int maxParts = request.hasSubResource(SubResource.MAX_PARTS)
                ? Integer
                        .parseInt(request.getParameter(SubResource.MAX_PARTS))
                        : S3Limits.listingLimit.get();
                Preconditions.checkArgument(maxParts > 0);
                this.maxParts = maxParts <= S3Limits.listingLimit.get() ? maxParts
                        : S3Limits.listingLimit.get();

                final int partNumberMarker = request
                        .hasSubResource(SubResource.PART_NUMBER_MARKER) ? Integer
                        .parseInt(request
                                .getParameter(SubResource.PART_NUMBER_MARKER))
                        : 0;
                // A negative marker fails the check. A marker above maxMultipartParts is reset to
                // 0 instead of being rejected.
                Preconditions.checkArgument(partNumberMarker >= 0);
                this.partNumberMarker = partNumberMarker <= S3Limits.maxMultipartParts
                        .get() ? partNumberMarker
                        : 0;
            } catch (Throwable t) {
                // A non-numeric value (NumberFormatException) and a failed check
                // (IllegalArgumentException) both become InvalidArgument, with the original
                // exception kept as the cause.
                throw new S3Exception(S3ErrorCode.InvalidArgument, t);
            }
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;
        } else if (request.hasSubResource(SubResource.ACL)) {
            // The acl, tagging and torrent branches read no parameters. They only fix the
            // operation and blank the remaining fields.
            operation = GetOperation.acl;
            this.responseOverrides = null;

            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;
        } else if (request.hasSubResource(SubResource.TAGGING)) {
            // resource:tagging
            operation = GetOperation.tagging;
            this.responseOverrides = null;

            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;
        } else if (request.hasSubResource(SubResource.TORRENT)) {
            // resource:torrent
            operation = GetOperation.torrent;
            this.responseOverrides = null;

            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            this.responseContentType = null;
            this.responseContentLanguage = null;
            this.responseExpires = null;
            this.responseCacheControl = null;
            this.responseContentDisposition = null;
            this.responseContentEncoding = null;
        } else {
            this.operation = GetOperation.none;

            // Any non-empty versionId stops construction with NotImplemented. The log records the
            // parameter name, not its value.
            if (!Strings.isNullOrEmpty(request.getParameter(SubResource.VERSION_ID))) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: GET object %s with query '%s'",
                        request.getResource(), SubResource.VERSION_ID);
                throw new S3Exception(S3ErrorCode.NotImplemented);
            }
            // Built from all request headers; buildObjectResponse reads the requested range from
            // it.
            this.responseOverrides = new ConditionalHeaders(request.getHeaders());
            this.uploadId = null;
            this.maxParts = -1;
            this.partNumberMarker = 0;
            // Each override stays null when its parameter is absent.
            this.responseContentType = request.getParameter(SubResource.RESPONSE_HEADER_CONTENT_TYPE);
            this.responseContentLanguage = request.getParameter(SubResource.RESPONSE_HEADER_CONTENT_LANGUAGE);
            this.responseExpires = request.getParameter(SubResource.RESPONSE_HEADER_EXPIRES);
            this.responseCacheControl = request.getParameter(SubResource.RESPONSE_HEADER_CACHE_CONTROL);
            this.responseContentDisposition = request.getParameter(SubResource.RESPONSE_HEADER_CONTENT_DISPOSITION);
            this.responseContentEncoding = request.getParameter(SubResource.RESPONSE_HEADER_CONTENT_ENCODING);
        }
        // Reached on every branch that does not throw.
        request.completeParsing();
    }

    public GetOperation getOperation() {
        return operation;
    }

    @Override
    public StoredObject getObject() {
        return objectInfo;
    }

    @Override
    public ConditionalHeaders getPreconditions() {
        return responseOverrides;
    }
    
    public String getUploadId() {
        assert operation == GetOperation.ListMultipartUpload;
        return uploadId;
    }

    /**
     * Meaningful only for ListMultipartUpload; every other operation returns 0, and no assertion
     * guards this getter.
     */
    public int getPartNumberMarker() {
        return partNumberMarker;
    }
    
    /**
     * Returns -1 for every operation except ListMultipartUpload.
     */
    public int getMaxParts() {
        return maxParts;
    }

    @Override
    public AuthContext getAuthContext() {
        return getRequest();
    }
}
