package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A gauge with one value per label. */
public class GaugeMetric2 extends AbstractMetric {

    public GaugeMetric2(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public void set(String label, double value) {
        setTo(labels(label), value);
    }

    public void add(String label, double delta) {
        addTo(labels(label), delta);
    }

    /** Sets the value with the given label back to 0. */
    public void reset(String label) {
        setTo(labels(label), 0);
    }

    public void remove(String label) {
        drop(labels(label));
    }
}
