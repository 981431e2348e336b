/*
 * Represents a bucket as a ResourcePath plus an optional owner and creation time. The package
 * constructor makes a bare handle, and withMetadata derives a filled-in handle for the same path.
 * Equality, hashing and toString depend only on the bucket name. A static check turns rejections
 * from BucketManager into S3 errors.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Preconditions;
import com.peldavik.client.bucket.BucketManager;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.s3.request2.S3Exception;
import com.peldavik.s3.request2.S3ErrorCode;
import lombok.SneakyThrows;

/**
 * Internal state of a bucket.
 */
public class Bucket {
    private final ResourcePath info;
    /**
     * A null owner marks a handle without metadata, and hasMetadata tests exactly this field.
     */
    private final String owner;
    private final long creationTimestampMs;

    /**
     * Create a new metadata-free Bucket handle.
     */
    /* package */ Bucket(ResourcePath info) {
        this.info = info;
        this.owner = null;
        this.creationTimestampMs = -1;
    }

    private Bucket(Bucket other, String owner, long creationTimestampMs) {
        this.info = other.info;
        this.owner = owner;
        this.creationTimestampMs = creationTimestampMs;
    }

    public Bucket withMetadata(String owner, long creationTimestampMs) {
        Preconditions.checkArgument(owner != null, "Invalid owner given.");
        // The receiver is left unchanged, and the new handle shares its ResourcePath.
        return new Bucket(this, owner, creationTimestampMs);
    }

    public ResourcePath getInfo() {
        return info;
    }

    public String getName() {
        return info.bucket;
    }

    public boolean hasMetadata() {
        return owner != null;
    }

    public String getOwner() {
        // The assert only fires when assertions are enabled. Without them, a bare handle returns
        // null here and -1 from getCreationTimestampMs.
        assert hasMetadata();
        return owner;
    }

    public long getCreationTimestampMs() {
        assert hasMetadata();
        return creationTimestampMs;
    }

    @Override
    public String toString() {
        return info.bucket;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Bucket) {
            // Only the bucket name is compared, so a bare handle and a filled-in handle for the
            // same bucket are equal and hash alike.
            return info.bucket.equals(((Bucket) o).info.bucket);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return info.bucket.hashCode();
    }

    /**
     * Validates a bucket name and fails with InvalidBucketName if it is rejected.
     */
    @SneakyThrows
    static void validateBucketName(String name) {
        try {
            BucketManager.validateBucketName(name);
        } catch (IllegalArgumentException e) {
            Logging.logMessage(Logging.LEVEL_INFO, StoredObject.class, "Invalid Bucket name: %s Error: %s", name, e.getMessage());
            // The IllegalArgumentException is kept as the cause. SneakyThrows lets the S3Exception
            // leave without a throws clause.
            throw new S3Exception(S3ErrorCode.InvalidBucketName, e);
        }
    }
}
