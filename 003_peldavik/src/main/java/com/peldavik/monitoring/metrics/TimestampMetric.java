package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A point in time (in the metric's unit). */
public class TimestampMetric extends AbstractMetric {

    public TimestampMetric(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public void set(long timestamp) {
        setTo(qualifier, timestamp);
    }
}
