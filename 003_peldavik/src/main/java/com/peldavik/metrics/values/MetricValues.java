package com.peldavik.metrics.values;

import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.metrics.MetricListener;

import java.util.Collections;
import java.util.Map;

/**
 * The values of an expression as of the last evaluation, by key. Registered with a MetricSource,
 * it is re-evaluated whenever new values arrive.
 */
public class MetricValues implements MetricListener {
    private final Expression source;
    private volatile Map<String, MetricValue> values = Collections.emptyMap();

    public MetricValues(Expression source) {
        this.source = source;
    }

    @Override
    public void evaluate() {
        values = evaluate(source.compute());
    }

    /** The values to keep from a new evaluation. */
    protected Map<String, MetricValue> evaluate(Map<String, MetricValue> computed) {
        return computed;
    }

    public boolean contains(String key) {
        return values.containsKey(key);
    }

    /** The value for the key (a Double or a String), or defaultValue. */
    public Object get(String key, Object defaultValue) {
        MetricValue value = values.get(key);
        return value == null ? defaultValue : value.getValue();
    }
}
