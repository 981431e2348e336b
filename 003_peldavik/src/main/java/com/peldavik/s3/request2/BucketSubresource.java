/*
 * Lists the kinds of bucket reads with the operation name each reports; none reports GetBucket,
 * while Versioning and Location report GetBucketVersioning and GetBucketLocation.
 */
package com.peldavik.s3.request2;

public enum BucketSubresource {
    none("GetBucket"),
    acl("acl"),
    cors("cors"),
    ListObjects("ListObjects"),
    ListObjectsV2("ListObjectsV2"),
    ListMultipartUploads("ListMultipartUploads"),
    ListObjectVersions("ListObjectVersions"),
    Versioning("GetBucketVersioning"),
    Location("GetBucketLocation");

    private final String operationName;

    private BucketSubresource(String operationName) {
        this.operationName = operationName;
    }

    public String getName() {
        return operationName;
    }
}
