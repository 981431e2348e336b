/*
 * Feeds object chunks into a native MD5 state on the calling thread and computes the digest once.
 * It records per-chunk and final-hash latency, and an overall timer runs from construction until
 * the digest.
 */
package com.peldavik.s3.backend.filesystem;

import com.peldavik.bridge.NativeMD5;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.monitoring.metrics.MetricTimer;

/**
 * Hashes an object using MD5.
 */
class Md5Hasher implements Hasher {

    private final NativeMD5 md5;
    private final MetricTimer hashTimer;
    private volatile boolean finished;

    Md5Hasher(NativeMD5 md5) {
        this.md5 = md5;
        this.hashTimer = HasherFactory.hashLatency.startOverallTimer();
    }

    @Override
    public void update(final ReusableBuffer chunk) {
        if (chunk == null)
            return;

        final LatencyTimer timer = HasherFactory.hashLatency.startTimer(HashOperation.PUT.toString());
        try {
            // Hashing through a read-only view leaves the chunk buffer's own position and limit
            // unchanged.
            md5.updateMd5(chunk.getBuffer().asReadOnlyBuffer());
        } finally {
            timer.stop();
        }
    }

    @Override
    public byte[] digest() {
        // A second digest call trips the assertion when assertions are enabled; otherwise it
        // computes again and stops the overall timer a second time.
        assert !finished;
        finished = true;

        final LatencyTimer timer = HasherFactory.hashLatency.startTimer(HashOperation.HASH.toString());
        try {
            return md5.compute();
        } finally {
            timer.stop();
            hashTimer.stop();
        }
    }

    @Override
    public void close() {
        // Closing without a digest still computes one, so the overall timer is always stopped;
        // after digest, close does nothing.
        if (!finished)
            digest();
    }
}
