/*
 * Pairs the key and version of an object that failed to delete with the error code reported for it
 * in the batch result.
 */
package com.peldavik.s3.request2;

public class DeleteError extends ObjectIdentifier {
    private final S3ErrorCode error;

    public DeleteError(ObjectIdentifier id, S3ErrorCode error) {
        super(id.getKey(), id.getVersionId());

        assert null != error;
        this.error = error;
    }

    public S3ErrorCode getError() {
        return error;
    }
}
