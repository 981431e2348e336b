package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.MetricDefinition;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A labeled counter metric; withQualifier hands out the counter of one label set. */
public abstract class BaseMetric extends MetricDefinition {

    protected BaseMetric(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description);
    }

    protected BaseMetric(String name) {
        super(name);
    }

    public Counter2 withQualifier(String qualifier) {
        return new Counter2(this, qualifier);
    }
}
