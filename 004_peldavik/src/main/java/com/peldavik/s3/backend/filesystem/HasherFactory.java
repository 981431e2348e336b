/*
 * Builds one hasher per object, each with a fresh native MD5 state in an Md5Hasher; objects above
 * the sequential upload threshold get it wrapped in an AsyncHasher so chunks are hashed on the
 * shared executor.
 */
package com.peldavik.s3.backend.filesystem;

import com.peldavik.bridge.NativeMD5;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.s3.S3Limits;

import java.util.concurrent.ExecutorService;

public class HasherFactory {

    /**
     * One metric shared by every hasher; Md5Hasher records put, hash and overall times in it, and
     * AsyncHasher records its waits.
     */
    static final LatencyMetric hashLatency =
            new LatencyMetric("/s3/object/hashing/latency", "Total latency of hashing objects", LatencyMetric.DEFAULT_BUCKETS);

    private final ExecutorService executor;

    public HasherFactory(ExecutorService executor) {
        this.executor = executor;

    }

    public Hasher createHasher(long objectSize) {
        final NativeMD5 nativeMD5 = new NativeMD5();
        final Md5Hasher hasher = new Md5Hasher(nativeMD5);

        // Objects up to the configured size are hashed on the calling thread.
        if (objectSize <= S3Limits.sequentialUploadThreshold.get())
            return hasher;

        return new AsyncHasher(executor, hasher);
    }
}
