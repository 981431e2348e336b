package com.peldavik.client.bucket;

import java.nio.file.FileAlreadyExistsException;

/** A bucket of the given name exists already. */
public class BucketAlreadyExistsException extends FileAlreadyExistsException {
    private static final long serialVersionUID = 1L;

    public BucketAlreadyExistsException(String bucketName) {
        super(bucketName, null, "Bucket already exists");
    }
}
