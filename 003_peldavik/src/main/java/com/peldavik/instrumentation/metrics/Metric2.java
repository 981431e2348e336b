/*
 * Keeps one value per label set under one name, handing out a Counter2 bound to one label or tag
 * set.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.MetricDefinition;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A gauge per label set. */
public class Metric2 extends MetricDefinition {

    public Metric2(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description);
    }

    /**
     * withLabel, forLabel and gaugeForTags all build the same Counter2 over this metric.
     */
    public Counter2 withLabel(String label) {
        return new Counter2(this, label);
    }

    public Counter2 forLabel(String label) {
        return new Counter2(this, label);
    }

    public Counter2 gaugeForTags(String tags) {
        return new Counter2(this, tags);
    }

    /**
     * Drops only the value of the given tag set.
     */
    public void removeGauge(String tags) {
        drop(labels(tags));
    }
}
