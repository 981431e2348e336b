package com.peldavik.s3.upload;

import com.google.common.util.concurrent.MoreExecutors;
import com.peldavik.bridge.NativeMD5;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.s3.S3Limits;
import com.peldavik.s3.backend.filesystem.Hasher;

import java.util.concurrent.Executor;

/**
 * Creates the MD5 state of an upload. Uploads below S3Limits.sequentialUploadThreshold are hashed
 * in the reading thread, larger ones on the upload executor beside the transfer.
 */
public class Md5StateFactory {

    static final LatencyMetric latencyTracker = new LatencyMetric(
            "/s3/object/md5_latency", "Latency of computing the MD5 digest of uploaded data",
            LatencyMetric.FAST_BUCKETS);

    private final Executor executor;

    public Md5StateFactory(Executor executor) {
        this.executor = executor;
    }

    Hasher createMd5State(long contentLength) {
        Md5Digester digester = new Md5Digester(new NativeMD5());
        if (contentLength < S3Limits.sequentialUploadThreshold.get()) {
            return digester;
        }
        return new BufferConsumer(digester, MoreExecutors.newSequentialExecutor(executor));
    }
}
