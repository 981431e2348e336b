package com.peldavik.instrumentation.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A histogram of values such as object sizes. */
public class ValueHistogram extends Histogram {

    public ValueHistogram(String name, String description, long[] buckets,
            Metrics$MetricDescription$Unit unit) {
        super(name, description, buckets, unit);
    }
}
