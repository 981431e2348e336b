package com.peldavik.s3.tempfiles;

import com.peldavik.bridge.NativeMD5;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.monitoring.metrics.MetricTimer;

/**
 * MD5 of an object's blocks, computed in the calling thread.
 */
class SyncDigest implements DigestStream {

    private final NativeMD5 md5;
    /** Runs from construction until the digest is computed. */
    private final MetricTimer overallTimer;
    private volatile boolean digested;

    SyncDigest(NativeMD5 md5) {
        this.md5 = md5;
        this.overallTimer = DigestFactory.hashLatencyMetric.start();
    }

    @Override
    public void update(ReusableBuffer buffer) {
        if (buffer == null) {
            return;
        }
        MetricTimer timer = DigestFactory.hashLatencyMetric.startTimer();
        try {
            // A read-only view leaves the caller's position and limit unchanged.
            md5.updateMd5(buffer.getBuffer().asReadOnlyBuffer());
        } finally {
            timer.stop(MetricOp.PUT.toString());
        }
    }

    @Override
    public byte[] digest() {
        assert !digested;
        digested = true;
        MetricTimer timer = DigestFactory.hashLatencyMetric.startTimer();
        try {
            return md5.compute();
        } finally {
            timer.stop(MetricOp.HASH.toString());
            overallTimer.stop();
        }
    }

    @Override
    public void close() {
        if (!digested) {
            digest();
        }
    }
}
