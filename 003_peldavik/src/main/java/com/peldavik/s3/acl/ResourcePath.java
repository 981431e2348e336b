/*
 * Holds a bucket name and an optional object key, built either from explicit parts or by splitting
 * an HTTP path, plus the original path and a suffix. Equality and hashing look only at the bucket
 * and key, through toString, so two instances with different paths but the same bucket and key are
 * equal. The handle methods wrap this instance in Bucket or StoredObject.
 */
package com.peldavik.s3.acl;

import com.google.common.base.Preconditions;
import com.google.common.base.Strings;

public class ResourcePath {
    /**
     * Every field is null, so it has no bucket and no key, and toString gives "/".
     */
    public final static ResourcePath EMPTY = new ResourcePath();

    public static final String SEPARATOR = "/";

    final String bucket;
    final String key;
    final String path;
    final String suffix;

    /**
     * Delegates with validation on and no suffix.
     */
    public ResourcePath(final String bucket, final String key,
                        final String objectPath2) {
        this(bucket, key, objectPath2, true, null);
    }

    /**
     * @param bucket      The requested bucket name. Must not be empty.
     * @param key         The key, which includes the path and the object name.
     *                    May be null if the request is made to get a bucket
     *                    handle.
     * @param objectPath2 The path to the object after the bucket name.
     * @param validate    Set to false to skip validation of the object name.
     */
    public ResourcePath(final String bucket, final String key, final String
        objectPath2,
                        final boolean validate, final String suffix) {
        // The assert runs only when assertions are enabled, but validateBucketName always runs.
        assert !Strings.isNullOrEmpty(bucket);
        Bucket.validateBucketName(bucket);
        this.bucket = bucket;
        // A null key, an empty key or a key of only slashes is stored as null. For example, "///"
        // strips to "".
        final String stripped = stripLeadingSlashes(key);
        if (!Strings.isNullOrEmpty(stripped)) {
            if (validate) {
                StoredObject.validateObjectName(stripped);
            }
            this.key = stripped;
        } else {
            this.key = null;
        }
        this.path = SEPARATOR + bucket + objectPath2;
        this.suffix = suffix;
    }

    /**
     * Splits a request path. For example, "//b1/dir/obj" strips to "b1/dir/obj", giving bucket
     * "b1" and key "dir/obj". With "b1/", the length 3 does not exceed bucket length + 1, so the
     * key stays null.
     */
    public ResourcePath(final String path, final String requestUrl) {
        String httpPathNoSlashes = stripLeadingSlashes(path);
        if (!Strings.isNullOrEmpty(httpPathNoSlashes)) {
            String[] spec = httpPathNoSlashes.split(SEPARATOR);
            Bucket.validateBucketName(spec[0]);
            this.bucket = spec[0];
        } else {
            this.bucket = null;
        }

        if (!Strings.isNullOrEmpty(bucket) && httpPathNoSlashes.length() >
            bucket.length() + 1) {
            String maybeKey = httpPathNoSlashes.substring(1 + bucket.length());
            StoredObject.validateObjectName(maybeKey);
            this.key = maybeKey;
        } else {
            this.key = null;
        }
        // Here the path is the request URL as given, and the suffix is always null.
        this.path = requestUrl;
        this.suffix = null;
    }

    private ResourcePath() {
        this.bucket = null;
        this.key = null;
        this.path = null;
        this.suffix = null;
    }

    public boolean hasKey() {
        return !Strings.isNullOrEmpty(key);
    }

    public boolean hasBucketName() {
        return !Strings.isNullOrEmpty(bucket);
    }

    public Bucket toBucketHandle() {
        // Throws IllegalStateException when there is no bucket name. toKeyHandle below has no such
        // check.
        Preconditions.checkState(hasBucketName());
        return new Bucket(this);
    }

    public StoredObject toKeyHandle() {
        return new StoredObject(this);
    }

    public Bucket getBucket() {
        return toBucketHandle();
    }

    public String getBucketName() {
        return bucket;
    }

    public boolean hasKeyName() {
        return hasKey();
    }

    public StoredObject getObject() {
        return toKeyHandle();
    }

    public StoredObject getEntry() {
        return toKeyHandle();
    }

    public String getPath() {
        return path;
    }

    /**
     * Compares the bucket name and the key. If both are null, it is considered
     * equal.
     */
    @Override
    public boolean equals(final Object obj) {
        if (!(obj instanceof ResourcePath)) {
            return false;
        }
        final ResourcePath pr = (ResourcePath) obj;
        // Two instances without a bucket match each other, and a null key matches an empty one,
        // because only hasBucketName and hasKey are compared.
        if (hasBucketName() && !pr.hasBucketName() ||
            !hasBucketName() && pr.hasBucketName() ||
            (hasBucketName() && !bucket.equals(pr.bucket))) {
            return false;
        }
        if (hasKey() && !pr.hasKey() ||
            !hasKey() && pr.hasKey() ||
            (hasKey() && !key.equals(pr.key))) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public String toString() {
        // Gives "/" with no bucket, "/b1" with only a bucket, and "/b1/dir/obj" with both.
        return SEPARATOR + (hasBucketName() ? bucket +
            (hasKey() ? SEPARATOR + key : "") : "");
    }

    /**
     * Adds a trailing separator when there is no key, for example "/b1/". For EMPTY this gives
     * "//".
     */
    public String toPrefix() {
        return toString() + (hasKey() ? "" : SEPARATOR);
    }

    /**
     * Returns null for null or empty input. "//a/b" gives "a/b", and input of only slashes gives
     * "".
     */
    static String stripLeadingSlashes(final String s) {
        if (Strings.isNullOrEmpty(s)) {
            return null;
        }
        int start;
        for (start = 0; start < s.length() && s.substring(start, start + 1)
            .equals(SEPARATOR); start++) {
            // Intentionally empty -- iterate through leading SEPARATORs
        }
        return s.substring(start);
    }
}
