package com.peldavik.instrumentation.expression;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The values of an expression keyed by one label ("label=value") only. Of several values with
 * the same label value the largest is kept; values without the label are left out.
 */
public class Grouping implements Expression {
    private final Expression source;
    private final String label;

    public Grouping(Expression source, String label) {
        this.source = source;
        this.label = label;
    }

    @Override
    public Map<String, MetricValue> compute() {
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (MetricValue value : source.compute().values()) {
            String v = value.getLabel(label);
            if (v == null) {
                continue;
            }
            String key = label + "=" + v;
            MetricValue kept = result.get(key);
            if (kept == null || value.getDouble() > kept.getDouble()) {
                result.put(key, value);
            }
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append(getClass().getSimpleName()).append('[').append(label).append("](");
        source.appendTo(sb);
        sb.append(')');
    }
}
