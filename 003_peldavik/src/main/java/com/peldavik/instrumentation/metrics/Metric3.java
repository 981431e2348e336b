/*
 * Keeps one settable value per label under one metric name, plus an own-label value. Values are
 * set, adjusted or removed label by label, or replaced all together from a map.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.Map;

/** A gauge with one value per label. */
public class Metric3 extends AbstractMetric {

    public Metric3(String name, Metrics$MetricDescription$Unit unit, String description) {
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

    public void setValue(String label, double value) {
        setTo(labels(label), value);
    }

    /** Replaces all values by the given ones, by label. */
    public void setValues(Map<String, Double> values) {
        // Clearing first removes labels missing from the map; doing it after the loop would erase
        // the new values.
        clear();
        for (Map.Entry<String, Double> e : values.entrySet()) {
            // The map's iteration order decides nothing, since each key writes its own label set.
            setTo(labels(e.getKey()), e.getValue());
        }
    }

    public void increment(String label, int delta) {
        addTo(labels(label), delta);
    }

    /**
     * The delta is negated, so decrement("x", 3) adds -3 to the value of "x".
     */
    public void decrement(String label, int delta) {
        addTo(labels(label), -delta);
    }

    public void remove(String label) {
        drop(labels(label));
    }

}
