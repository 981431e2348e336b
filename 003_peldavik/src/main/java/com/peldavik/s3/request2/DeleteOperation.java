/*
 * Kinds of DELETE request, each carrying the operation name that getName returns; for example,
 * none gives "DeleteObject".
 */
package com.peldavik.s3.request2;

public enum DeleteOperation {
    none("DeleteObject"),
    DeleteMultipartUpload("DeleteMultipartUpload"),
    tagging("tagging");
    
    private final String operationName;
    DeleteOperation(String serviceName) {
        operationName = serviceName;
    }
    
    public String getName() {
        return operationName;
    }
}
