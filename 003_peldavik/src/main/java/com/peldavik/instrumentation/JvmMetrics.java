/*
 * Holds two heap gauges that update fills; ServiceMetricsReporter calls update on each report.
 */
package com.peldavik.instrumentation;

import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** Heap figures of this JVM, brought up to date by update(). */
public final class JvmMetrics {
    public static final Gauge HEAP_USED = new Gauge("/jvm/heap_used",
            Metrics$MetricDescription$Unit.BYTES, "Bytes of heap in use");
    public static final Gauge MAX_MEMORY = new Gauge("/jvm/max_memory",
            Metrics$MetricDescription$Unit.BYTES, "Largest heap the JVM will use");

    private JvmMetrics() {
    }

    static void update() {
        Runtime runtime = Runtime.getRuntime();
        // Used heap is allocated minus free, e.g. 512 MB allocated with 200 MB free gives 312 MB;
        // maxMemory returns Long.MAX_VALUE when the JVM has no limit.
        HEAP_USED.set(runtime.totalMemory() - runtime.freeMemory());
        MAX_MEMORY.set(runtime.maxMemory());
    }
}
