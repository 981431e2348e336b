/*
 * Supplies per-priority latency timers; by default every priority shares the no-op timer.
 */
package com.peldavik.foundation.scheduler;

import com.peldavik.instrumentation.metrics.LatencyTimer;

public interface TimerProvider {
    default LatencyTimer timerFor(int priority) {
        return SchedulerMetrics.NO_OP_TIMER;
    }
}
