package com.peldavik.monitoring.metrics;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/**
 * A metric with one counter per label set. bind hands out the counter of a label set,
 * unregister drops it.
 */
public abstract class MetricDefinition extends AbstractMetric {

    protected MetricDefinition(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    protected MetricDefinition(String name) {
        super(name);
    }

    protected MetricDefinition(AbstractMetric of, String... labels) {
        super(of, labels);
    }

    public Counter2 bind(String... labels) {
        return new Counter2(this, labels);
    }

    public void unregister(String... labels) {
        drop(labels(labels));
    }
}
