/*
 * A gauge built on BaseMetric that is set or adjusted directly, either for its own label set or
 * for that set plus one label. It can also hand out a Counter2 for one label, which writes into
 * this gauge's values.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A gauge, optionally with one value per label. */
public class GaugeMetric extends BaseMetric implements LabeledMetric {

    public GaugeMetric(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description);
    }

    public void set(double value) {
        setTo(qualifier, value);
    }

    public void set(String label, double value) {
        setTo(labels(label), value);
    }

    public void add(String label, double delta) {
        addTo(labels(label), delta);
    }

    public void increment() {
        addTo(qualifier, 1);
    }

    public void increment(int delta) {
        addTo(qualifier, delta);
    }

    /**
     * Satisfies LabeledMetric; adds 1 to the value for this gauge's labels plus label.
     */
    @Override
    public void increment(String label) {
        addTo(labels(label), 1);
    }

    public void incrementLabel(String label, int delta) {
        addTo(labels(label), delta);
    }

    public void decrement() {
        addTo(qualifier, -1);
    }

    /**
     * forKey, forLabel and labeled all build the same kind of Counter2 over this gauge with one
     * added label.
     */
    public Counter2 forKey(String key) {
        return new Counter2(this, key);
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
     * Only the value for the given label is dropped; the own-label value stays.
     */
    public void remove(String label) {
        drop(labels(label));
    }
}
