package com.peldavik.foundation.scheduler;

import com.peldavik.instrumentation.metrics.LatencyTimer2;

public interface TimerProvider {
    /**
     * By default every priority shares the one no-op timer.
     */
    default LatencyTimer2 timerFor(int priority) {
        return SchedulerMetrics.NO_OP_TIMER;
    }
}
