package com.peldavik.instrumentation.gauge;

import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.metrics.values.MetricValues;

/** The numeric values of an expression as of the last evaluation, by key. */
public class MetricGauge extends MetricValues {

    public MetricGauge(Expression source) {
        super(source);
    }

    public Double get(String key, double defaultValue) {
        Object value = get(key, (Object) defaultValue);
        return value instanceof Double ? (Double) value : defaultValue;
    }
}
