/*
 * Holds one process-wide counter of write stage grabs, split by operation name. Each call of the
 * static method adds one to that operation's series.
 */
package com.peldavik.foundation.concurrent;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/**
 * Counters of the storage stages.
 */
public final class StageMetrics {

    private static final Counter2 writeStageGrabs = new Counter2("/storage/write_stage_grabs",
            Metrics$MetricDescription$Unit.NO_UNIT, "Number of times an operation took the write stage, by operation");

    private StageMetrics() {
    }

    public static void reportWriteStageGrabMetric(String operation) {
        writeStageGrabs.incrementFor(operation, 1);
    }
}
