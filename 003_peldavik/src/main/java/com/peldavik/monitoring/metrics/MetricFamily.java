/*
 * Holds a text value per key, with no unit or buckets: forKey and getMetric each return a new
 * StringMetric bound to this family and the key, and remove drops the key's value.
 */
package com.peldavik.monitoring.metrics;

/** A text value per label set. */
public class MetricFamily extends AbstractMetric {

    public MetricFamily(String name, String description) {
        super(name, null, description, null);
    }

    public StringMetric forKey(String key) {
        return new StringMetric(this, key);
    }

    public StringMetric getMetric(String key) {
        return new StringMetric(this, key);
    }

    public void remove(String key) {
        drop(labels(key));
    }
}
