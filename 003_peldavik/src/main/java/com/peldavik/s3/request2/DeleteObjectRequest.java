/*
 * Parses an authenticated DELETE request into one of three operations, chosen by query
 * sub-resource in priority order. An uploadId aborts a multipart upload, a tagging sub-resource
 * removes tags, and anything else deletes the object itself. Versioned deletes and MFA deletes are
 * rejected with NotImplemented during construction. completeParsing is called only after every
 * branch has read what it needs, and the id getters assert that the matching operation was chosen.
 */
package com.peldavik.s3.request2;

import com.google.common.base.Strings;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.acl.StoredObject;
import com.peldavik.s3.auth.AuthContext;

import lombok.SneakyThrows;

public class DeleteObjectRequest extends BaseRequest {

    private final DeleteOperation operation;
    private final String uploadId;
    private final String versionId;

    @SneakyThrows
    public DeleteObjectRequest(final AuthContext request) {
        super(request);

        // uploadId is checked first, so a request that carries both uploadId and tagging is
        // treated as an abort.
        if (request.hasSubResource(SubResource.UPLOAD_ID)) {
            // aborting multipart upload
            this.operation = DeleteOperation.DeleteMultipartUpload;
            this.uploadId = request.getParameter(SubResource.UPLOAD_ID);
            this.versionId = null;
        } else if (request.hasSubResource(SubResource.TAGGING)) {
            // delete tagging
            this.operation = DeleteOperation.tagging;
            this.uploadId = null;
            this.versionId = null;
        } else {
            this.operation = DeleteOperation.none;
            this.uploadId = null;
            this.versionId = request.getParameter(SubResource.VERSION_ID);
            // A non-empty versionId or any x-amz-mfa header stops construction. The log names
            // versionId when it is set and the MFA header otherwise; for example, ?versionId=abc
            // logs 'versionId=abc'.
            if (request.getHeaderNames().contains("x-amz-mfa") || !Strings.isNullOrEmpty(versionId)) {
                Logging.logMessage(Logging.LEVEL_INFO, this,
                        "Not implemented: DELETE object %s with query '%s'",
                        request.getResource(), Strings.isNullOrEmpty(
                        versionId) ? "x-amz-mfa" : "versionId=" + versionId);
                throw new S3Exception(S3ErrorCode.NotImplemented);
            }
        }
        
        
        // Reached only when nothing above threw, so a rejected request is never marked as parsed.
        request.completeParsing();
    }

    public DeleteOperation getOperation() {
        return operation;
    }

    /**
     * Derived from the request resource on each call instead of being stored at construction.
     */
    public StoredObject getObjectInfo() {
        return getRequest().getResource().toKeyHandle();
    }

    public String getUploadId() {
        assert operation == DeleteOperation.DeleteMultipartUpload;
        return uploadId;
    }

    public String getVersionId() {
        // For a plain delete the value can only be null or empty here, because the constructor
        // rejects a non-empty versionId.
        assert operation == DeleteOperation.none;
        return versionId;
    }
}
