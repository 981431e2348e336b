/*
 * Counts per label set under one name with no buckets, either directly by increment(labels) or
 * through a Counter2 bound to one label set.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A counter per label set. */
public class LabeledCounter extends AbstractMetric implements LabeledMetric {

    public LabeledCounter(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    /**
     * withLabels, forLabel and labeled all build the same Counter2 over this metric.
     */
    public Counter2 withLabels(String labels) {
        return new Counter2(this, labels);
    }

    @Override
    public Counter2 forLabel(String label) {
        return new Counter2(this, label);
    }

    @Override
    public Counter2 labeled(String labels) {
        return new Counter2(this, labels);
    }

    /**
     * Adds 1 without building a Counter2.
     */
    @Override
    public void increment(String labels) {
        addTo(labels(labels), 1);
    }
}
