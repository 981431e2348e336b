/*
 * Names the two POST modes with their reported operation names; none is a form upload.
 */
package com.peldavik.s3.request2;

public enum PostOperation {
    none("FormUpload"),
    DeleteObjects("DeleteObjects");

    private final String operationName;

    private PostOperation(String operationName) {
        this.operationName = operationName;
    }

    public String getName() {
        return operationName;
    }
}
