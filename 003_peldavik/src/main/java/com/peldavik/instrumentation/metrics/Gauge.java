/*
 * Keeps a settable numeric value under one metric name, either for the gauge's own label set or
 * for that set with extra labels added. Every setter and adder writes through setTo or addTo on
 * the same stored values, and getValue exposes the own-label value as a HealthMetric.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.health.monitoring.HealthMetric;
import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A value that is set, optionally one per label set. */
public class Gauge extends AbstractMetric implements HealthMetric {

    public Gauge(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public void set(double value) {
        setTo(qualifier, value);
    }

    public void set(String label, double value) {
        setTo(labels(label), value);
    }

    public void set(String[] labels, double value) {
        setTo(labels(labels), value);
    }

    /**
     * The long is widened to double, so values above 2^53 may lose precision.
     */
    public void setValue(long value) {
        setTo(qualifier, value);
    }

    public void setIntValue(int value) {
        setTo(qualifier, value);
    }

    public void increment() {
        addTo(qualifier, 1);
    }

    public void decrement() {
        addTo(qualifier, -1);
    }

    public void add(double delta) {
        addTo(qualifier, delta);
    }

    public void add(String label, double delta) {
        addTo(labels(label), delta);
    }

    /**
     * Same effect as add(label, delta); both add to the value of this gauge's labels plus label.
     */
    public void adjust(String label, double delta) {
        addTo(labels(label), delta);
    }

    @Override
    public double getValue() {
        return valueOf(qualifier);
    }
}
