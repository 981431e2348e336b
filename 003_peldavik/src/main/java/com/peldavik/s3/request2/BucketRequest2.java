/*
 * Holds the bucket of a bucket-level request, read from the resource before the context is told
 * that parsing is complete.
 */
package com.peldavik.s3.request2;

import com.peldavik.s3.acl.Bucket;
import com.peldavik.s3.auth.AuthContext;

public class BucketRequest2 extends BaseRequest {
    private final Bucket bucket;

    public BucketRequest2(AuthContext authContext) {
        super(authContext);
        this.bucket = authContext.getResource().getBucket();
        authContext.completeParsing();
    }

    public Bucket getBucket() {
        return bucket;
    }
}
