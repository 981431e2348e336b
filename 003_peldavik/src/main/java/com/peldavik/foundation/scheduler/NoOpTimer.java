/*
 * Latency timer that measures nothing: start is empty, and stop and record always return -1.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.instrumentation.metrics.LatencyTimer;

class NoOpTimer implements LatencyTimer {
    @Override
    public void start() {

    }

    @Override
    public long stop() {
        return -1;
    }

    @Override
    public long record(String key) {
        return -1;
    }
}
