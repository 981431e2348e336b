package com.peldavik.s3.request2;

/**
 * Operations a PUT on an object can stand for; getName gives the S3 operation name.
 */
public enum PutOperation {
    UploadObject("PutObject"),
    CopyObject("CopyObject"),
    ReplaceObject("CopyObjectReplace"),
    MergeObject("CopyObjectMerge"),
    UploadPart("UploadPart"),
    CopyPart("UploadPartCopy"),
    acl("acl"),
    tagging("tagging"),
    retention("retention"),
    legalHold("legal-hold");

    private final String operationName;

    PutOperation(String operationName) {
        this.operationName = operationName;
    }

    public String getName() {
        return operationName;
    }
}
