/*
 * Handles one reported test job. onResult appends the subclass's formatted line to the runner's
 * log lines, then either cancels the runner when isPassing rejects the result or runs the
 * completion callback if the runner is not cancelled. Helpers derive per-second rates and a
 * latency percentile for subclasses to format.
 */
package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJobResult;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJobResult$HistogramBucket;

import java.util.Iterator;

abstract class TestJobBase {
    final NetworkTestRunner owner;
    private final NETWORKTESTMGMT$ConnectionTestJob job;
    private final Runnable onComplete;

    TestJobBase(NetworkTestRunner owner, NETWORKTESTMGMT$ConnectionTestJob job, Runnable onComplete) {
        this.owner = owner;
        this.job = job;
        this.onComplete = onComplete;
    }

    public void onResult(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        this.owner.logLines.add(this.formatResult(r));
        if (!this.isPassing(r)) {
            // Cancellation is runner-wide, so one failing result blocks every later completion
            // callback, not only this job's.
            this.owner.cancelled = true;
        } else {
            if (!this.owner.cancelled) {
                this.onComplete.run();
            }

        }
    }

    protected abstract boolean isPassing(NETWORKTESTMGMT$ConnectionTestJobResult result);

    protected abstract String formatResult(NETWORKTESTMGMT$ConnectionTestJobResult result);

    long bytesSentPerSecond(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        // Integer rate with truncation: 5,000,000 bytes over 2,000 ms gives 2,500,000; a zero
        // duration gives 0 instead of dividing by zero.
        return r.getTestDurationMillis() == 0L ? 0L : r.getBytesSent() * 1000L / r.getTestDurationMillis();
    }

    long bytesReceivedPerSecond(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        return r.getTestDurationMillis() == 0L ? 0L : r.getBytesReceived() * 1000L / r.getTestDurationMillis();
    }

    long latencyPercentile(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        long totalSamples = 0L;

        NETWORKTESTMGMT$ConnectionTestJobResult$HistogramBucket b;
        for(Iterator buckets = r.getHistogramBucketList().iterator(); buckets.hasNext(); totalSamples += b.getCount()) {
            b = (NETWORKTESTMGMT$ConnectionTestJobResult$HistogramBucket)buckets.next();
        }

        // Target is 99.5% of all samples, truncated, so 1000 samples give 995.
        long targetSamples = (long)((double)totalSamples * 0.995D);
        long samplesSoFar = 0L;
        long lastUpperLimit = r.getMaxLatencyMicros();

        for(Iterator remainingBuckets = r.getHistogramBucketList().iterator(); remainingBuckets.hasNext(); lastUpperLimit = b.getUpperBoundMicros()) {
            b = (NETWORKTESTMGMT$ConnectionTestJobResult$HistogramBucket)remainingBuckets.next();
            // With max 3000 and buckets (bound 100, count 990), (500, 8), (2000, 2): after the
            // first bucket 990 is not above 995, so the limit becomes 100; adding 8 gives 998, so
            // 100 is returned.
            if (samplesSoFar + b.getCount() > targetSamples) {
                return lastUpperLimit;
            }

            samplesSoFar += b.getCount();
        }

        // Reached when the counts sum to zero, giving the max latency for an empty histogram or
        // the last bucket's bound otherwise.
        return lastUpperLimit;
    }
}
