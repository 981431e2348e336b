package com.peldavik.s3.request2;

import com.peldavik.constants.StringConstant;

/**
 * Content types of S3 responses and the user metadata header that carries an object's retention
 * time.
 */
public abstract class ContentTypes {
    public static final String XML = "application/xml";

    /**
     * User metadata key whose value is written to the file system's retention attribute instead
     * of being stored as user metadata.
     */
    public static final StringConstant RETENTION_SYSATTR_KEY =
            new StringConstant("peldavik.s3.retention_metadata_key", "x-amz-meta-peldavik-retention");

    private ContentTypes() {
    }
}
