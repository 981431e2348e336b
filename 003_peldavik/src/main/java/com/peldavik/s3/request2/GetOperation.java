/*
 * Kinds of GET request on an object, each with a name from getName; none is a plain "GetObject"
 * read.
 */
package com.peldavik.s3.request2;

public enum GetOperation {
    none("GetObject"),
    ListMultipartUpload("ListMultipartUpload"),
    acl("acl"),
    tagging("tagging"),
    torrent("torrent");
    
    private final String operationName;
    GetOperation(String serviceName) {
        operationName = serviceName;
    }
    
    public String getName() {
        return operationName;
    }
}
