/*
 * Records samples into bucketed counts under one metric name, for the own label set or with one
 * added label. withQualifier binds a label so callers can record through a HistogramRecorder
 * without repeating it.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A histogram of values (e.g. sizes), optionally one per label set. */
public class Histogram extends AbstractMetric {
    /**
     * Bucket bounds in the metric's unit, passed in by callers as the buckets argument.
     */
    public static final long[] DEFAULT_BUCKETS = {0, 1, 2, 5, 10, 20, 50, 100, 200, 500, 1000,
        2000, 5000, 10000, 20000, 50000, 100000};
    /** Sizes in bytes, 512 bytes to 64 MiB. */
    public static final long[] SIZE_BUCKETS = {512, 4096, 8192, 16384, 32768, 65536, 131072,
        262144, 524288, 1048576, 2097152, 4194304, 8388608, 16777216, 67108864};

    public Histogram(String name, String description, long[] buckets,
            Metrics$MetricDescription$Unit unit) {
        super(name, unit, description, buckets);
    }

    public void record(long value) {
        observe(qualifier, value);
    }

    /**
     * The value comes first and the label second, unlike the label-first setters of the gauges.
     */
    public void record(long value, String label) {
        observe(labels(label), value);
    }

    public HistogramRecorder withQualifier(String qualifier) {
        return new HistogramRecorder(this, qualifier);
    }
}
