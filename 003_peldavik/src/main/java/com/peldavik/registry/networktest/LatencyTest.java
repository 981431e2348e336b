/*
 * Reports a latency-style job result. It logs a line with the test result, the formatted send
 * rate, the 99.5th-percentile latency bound and the max latency. Every result counts as passing,
 * so only a cancelled runner stops its completion callback.
 */
package com.peldavik.registry.networktest;

import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJob;
import com.peldavik.proto.NETWORKTESTMGMT$ConnectionTestJobResult;
import com.peldavik.util.DurationFormat;

class LatencyTest extends TestJobBase {
    final NetworkTestRunner runner;

    LatencyTest(NetworkTestRunner runner, NETWORKTESTMGMT$ConnectionTestJob job, Runnable onComplete) {
        super(runner, job, onComplete);
        this.runner = runner;
    }

    @Override
    protected String formatResult(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        // Client and service host fields are printed as fixed dashes.
        return String.format("1:1 %s:%s %s %s/s, 99.5pct <%d micros, max %d micros", "-", "-", r.getTestResult(), DurationFormat.formatBytes(this.bytesSentPerSecond(r)), this.latencyPercentile(r), r.getMaxLatencyMicros());
    }

    @Override
    protected boolean isPassing(NETWORKTESTMGMT$ConnectionTestJobResult r) {
        return true;
    }
}
