package com.peldavik.registry.database.maintenance;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** Metrics of the task handlers. */
final class TaskMetrics {
    /** Calls the task handlers made to maintenance services. */
    static final Counter2 serviceCallCounter = new Counter2("/maintenance/service_calls",
            Metrics$MetricDescription$Unit.NO_UNIT,
            "Calls of the maintenance task handlers to maintenance services.");

    private TaskMetrics() {
    }
}
