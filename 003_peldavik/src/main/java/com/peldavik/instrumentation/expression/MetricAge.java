/*
 * Filters an expression down to the entries reported within maxAgeMs of the synced clock's current
 * time, keeping their keys and values unchanged.
 */
package com.peldavik.instrumentation.expression;

import com.peldavik.foundation.TimeSync;

import java.util.LinkedHashMap;
import java.util.Map;

/** The values of an expression that were reported within the last maxAgeMs milliseconds. */
public class MetricAge implements Expression {
    private final Expression source;
    private final long maxAgeMs;

    public MetricAge(Expression source, long maxAgeMs) {
        this.source = source;
        this.maxAgeMs = maxAgeMs;
    }

    @Override
    public Map<String, MetricValue> compute() {
        // The cutoff is computed once per compute(). With now at 1000000 and maxAgeMs at 900000 it
        // is 100000, and a value stamped exactly 100000 stays because the test is >=.
        long oldest = TimeSync.getMillis() - maxAgeMs;
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (Map.Entry<String, MetricValue> e : source.compute().entrySet()) {
            if (e.getValue().getTimestamp() >= oldest) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append("age(");
        source.appendTo(sb);
        sb.append(") <= ").append(maxAgeMs).append("ms");
    }
}
