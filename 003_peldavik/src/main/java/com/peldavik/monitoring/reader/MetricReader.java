/*
 * Caches the result of an Expression's compute: evaluate replaces the whole map, and the getValue
 * overloads look a key up in the current map, falling back to a default.
 */
package com.peldavik.monitoring.reader;

import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.metrics.MetricListener;
import com.peldavik.instrumentation.expression.Expression;

import java.util.Collections;
import java.util.Map;

/** Reads the values of a metric source by key, as of the last evaluation. */
public class MetricReader implements MetricListener {
    private final Expression source;
    /**
     * Volatile, so other threads see the map the last evaluate stored; it is empty until then, so
     * every lookup returns the default.
     */
    private volatile Map<String, MetricValue> values = Collections.emptyMap();

    public MetricReader(Expression source) {
        this.source = source;
    }

    @Override
    public void evaluate() {
        values = source.compute();
    }

    public Double getValue(String key, Double defaultValue) {
        MetricValue value = values.get(key);
        // A NaN number counts as absent, so the caller gets the default.
        return value == null || Double.isNaN(value.getDouble()) ? defaultValue : value.getDouble();
    }

    public String getValue(String key, String defaultValue) {
        MetricValue value = values.get(key);
        return value == null ? defaultValue : value.getText();
    }
}
