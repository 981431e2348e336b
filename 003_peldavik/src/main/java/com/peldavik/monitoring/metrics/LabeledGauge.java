/*
 * Keeps one gauge value per label, which set overwrites; decrement works by adding the negated
 * delta, so increment(l, 3) then decrement(l, 1) leaves 2 more than before.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A gauge with one value per label set. */
public class LabeledGauge extends AbstractMetric {

    public LabeledGauge(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public void set(String label, double value) {
        setTo(labels(label), value);
    }

    public void increment(String label, double delta) {
        addTo(labels(label), delta);
    }

    public void decrement(String label, double delta) {
        addTo(labels(label), -delta);
    }

    /**
     * Unlike the other methods, this one takes the labels as an array.
     */
    public void remove(String[] labels) {
        drop(labels(labels));
    }

}
