package com.peldavik.metrics.stat;

import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.metrics.values.MetricValues;

/** The values of an expression as of the last evaluation, by key. */
public class MetricStat extends MetricValues {

    public MetricStat(Expression source) {
        super(source);
    }

    /** The value for the key (a Double or a String), or null. */
    public Object getValue(String key) {
        return get(key, null);
    }

    public Object getValue(String key, Object defaultValue) {
        return get(key, defaultValue);
    }
}
