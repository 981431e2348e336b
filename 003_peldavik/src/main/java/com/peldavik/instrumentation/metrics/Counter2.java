package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/**
 * A counter or gauge value. Made with a name it is a metric of its own; made by a labeled metric
 * (bind, forLabel, withLabels, ...) it is the value of that metric for one label set. The
 * methods taking labels address the value of this counter with those labels added.
 */
public class Counter2 extends AbstractMetric {

    public Counter2(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    /** The value of {@code of} for its labels plus the given ones. */
    public Counter2(AbstractMetric of, String... labels) {
        super(of, labels);
    }

    public void increment() {
        addTo(qualifier, 1);
    }

    public void increment(double delta) {
        addTo(qualifier, delta);
    }

    public void increment(String label, double delta) {
        addTo(labels(label), delta);
    }

    public void increment(String label) {
        addTo(labels(label), 1);
    }

    public void incrementFor(String label, int delta) {
        addTo(labels(label), delta);
    }

    public void incrementBy(int delta) {
        addTo(qualifier, delta);
    }

    public void incrementBy(String label, int delta) {
        addTo(labels(label), delta);
    }

    public void decrement() {
        addTo(qualifier, -1);
    }

    public void decrementBy(int delta) {
        addTo(qualifier, -delta);
    }

    public void add(double delta) {
        addTo(qualifier, delta);
    }

    public void add(String label, double delta) {
        addTo(labels(label), delta);
    }

    public void add(String[] labels, double delta) {
        addTo(labels(labels), delta);
    }

    public void subtract(int delta) {
        addTo(qualifier, -delta);
    }

    public void set(long value) {
        setTo(qualifier, value);
    }

    /** Sets the value for the label set of this counter plus label. */
    public void record(String label, double value) {
        setTo(labels(label), value);
    }

    public long value() {
        return (long) valueOf(qualifier);
    }

    public double getValue() {
        return valueOf(qualifier);
    }

    public double getValue(String label) {
        return valueOf(labels(label));
    }

    /** The labels of this counter, comma separated, as handed to bind/forTags. */
    public String getTags() {
        return String.join(",", qualifier);
    }

    /** Drops the value with the given label. */
    public void reset(String label) {
        drop(labels(label));
    }

}
