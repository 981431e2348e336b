/*
 * Holds one counter per label set under a single metric name with no buckets; withLabel hands out
 * a Counter2 bound to this family plus one label.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A counter per label set. */
public class CounterFamily extends AbstractMetric {

    public CounterFamily(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public Counter2 withLabel(String label) {
        return new Counter2(this, label);
    }
}
