/*
 * Counts events under one metric name with no labels and no buckets, adding 1 per increment.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A counter without labels. */
public class SimpleCounter extends AbstractMetric {

    public SimpleCounter(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public void increment() {
        addTo(qualifier, 1);
    }
}
