/*
 * A BaseMetric that hands out one Counter2 per label set through withLabels.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A family of counters, one per label set. */
public class MetricFamily extends BaseMetric {

    public MetricFamily(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description);
    }

    /**
     * Protected, for subclasses that pass only a name.
     */
    protected MetricFamily(String name) {
        super(name);
    }

    public Counter2 withLabels(String labels) {
        return new Counter2(this, labels);
    }
}
