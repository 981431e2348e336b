package com.peldavik.instrumentation.metrics;

import com.peldavik.instrumentation.timing.TimeSource;
import com.peldavik.monitoring.metrics.MetricTimer;

/**
 * A measurement held by the thread doing the timed work (or by the callback of a request):
 * stop(), release() and, for a request's callback, start() end it and record its time.
 */
public class ThreadLock implements TimeSource {
    private final MetricTimer timer;
    private boolean done;

    public ThreadLock(MetricTimer timer) {
        this.timer = timer;
    }

    /** Records the time since the measurement began (once) and returns it in microseconds. */
    public synchronized long stop() {
        if (done) {
            return timer.elapsedMicros();
        }
        done = true;
        return timer.stop();
    }
    /** Called when the response to a timed request arrives: records the round trip. */
    @Override
    public long start() {
        return stop();
    }
}
