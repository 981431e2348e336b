package com.peldavik.s3.request2;

import com.peldavik.s3.acl.ResourcePath;

public class S3Exception extends Exception {

    private static final long serialVersionUID = -7089488352897512031L;
    private final S3ErrorRecord detail;

    public S3Exception(S3ErrorCode code, String resource, ResourcePath path) {
        this(code, resource, path, null);
    }

    public S3Exception(S3ErrorCode code, String resource, ResourcePath path, Throwable cause) {
        this(new S3ErrorRecord(code, resource, path), cause);
    }

    /**
     * The exception message is fixed from the record here. toString adds the cause when there is
     * one.
     */
    S3Exception(S3ErrorRecord rec, Throwable cause) {
        super(rec.toString(), cause);
        detail = rec;
    }

    public S3ErrorRecord getDetail() {
        return detail;
    }
    
    /**
     * Renders the record, then ", " and the cause only when a cause is set.
     */
    @Override
    public String toString() {
        return detail.toString()
                + (getCause() == null ? "" : ", " + getCause());
    }
}
