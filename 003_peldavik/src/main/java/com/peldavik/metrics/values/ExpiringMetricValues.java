package com.peldavik.metrics.values;

import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricValue;

import java.util.HashMap;
import java.util.Map;

/**
 * Like MetricValues, but a value is kept after it disappears from the expression until it is
 * older than expiryMs.
 */
public class ExpiringMetricValues extends MetricValues {
    private final long expiryMs;
    private final Map<String, MetricValue> kept = new HashMap<>();

    public ExpiringMetricValues(Expression source, long expiryMs) {
        super(source);
        this.expiryMs = expiryMs;
    }

    @Override
    protected synchronized Map<String, MetricValue> evaluate(Map<String, MetricValue> computed) {
        kept.putAll(computed);
        long oldest = TimeSync.getMillis() - expiryMs;
        kept.values().removeIf(value -> value.getTimestamp() < oldest);
        return new HashMap<>(kept);
    }
}
