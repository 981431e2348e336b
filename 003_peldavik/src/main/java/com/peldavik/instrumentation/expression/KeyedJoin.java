package com.peldavik.instrumentation.expression;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Joins two expressions on the value of one label (e.g. "device-id"): with AND, the values of the
 * left side whose label value also occurs on the right side.
 */
public class KeyedJoin implements Expression {
    private final Expression left;
    private final Expression right;
    private final String label;
    private final BooleanOp op;

    public KeyedJoin(Expression left, Expression right, String label, BooleanOp op) {
        this.left = left;
        this.right = right;
        this.label = label;
        this.op = op;
    }

    @Override
    public Map<String, MetricValue> compute() {
        Set<String> rightValues = new HashSet<>();
        for (MetricValue value : right.compute().values()) {
            rightValues.add(value.getLabel(label));
        }
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (Map.Entry<String, MetricValue> e : left.compute().entrySet()) {
            String v = e.getValue().getLabel(label);
            if (v != null && rightValues.contains(v)) {
                result.put(e.getKey(), e.getValue());
            }
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append('(');
        left.appendTo(sb);
        sb.append(' ').append(op).append('[').append(label).append("] ");
        right.appendTo(sb);
        sb.append(')');
    }
}
