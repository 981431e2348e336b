/*
 * Gauge with one value per label and null buckets; setValue overwrites the label's value rather
 * than adding to it.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A gauge with one value per label. */
public class SettableGaugeMetric extends AbstractMetric {

    public SettableGaugeMetric(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public void setValue(String label, double value) {
        setTo(labels(label), value);
    }
}
