package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** Counts occurrences of values (e.g. status codes) per label, one bucket per value. */
public class ValueCounter extends AbstractMetric {

    public ValueCounter(String name, Metrics$MetricDescription$Unit unit, String description,
            long[] values) {
        super(name, unit, description, values);
    }

    public void increment(int value, String label) {
        observe(labels(label), value);
    }
}
