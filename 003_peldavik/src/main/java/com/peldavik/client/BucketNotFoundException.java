package com.peldavik.client;

import java.io.IOException;

/** A bucket that does not exist, or whose root is no directory. */
public class BucketNotFoundException extends IOException {
    private static final long serialVersionUID = 1L;

    public BucketNotFoundException(String bucket) {
        super("Bucket not found: " + bucket);
    }
}
