package com.peldavik.instrumentation.expression;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Combines two expressions key by key. A side that holds only the key "" (a constant) is
 * combined with every key of the other side; otherwise keys present on one side only are left
 * out.
 */
abstract class BinaryNode implements Expression {
    protected final Expression left;
    protected final Expression right;

    BinaryNode(Expression left, Expression right) {
        this.left = left;
        this.right = right;
    }

    /** The result for one key, or null to leave the key out. */
    abstract MetricValue combine(MetricValue l, MetricValue r);

    abstract String operator();

    @Override
    public Map<String, MetricValue> compute() {
        Map<String, MetricValue> l = left.compute();
        Map<String, MetricValue> r = right.compute();
        MetricValue lConst = scalar(l);
        MetricValue rConst = scalar(r);
        Map<String, MetricValue> result = new LinkedHashMap<>();
        if (lConst != null && rConst == null) {
            for (Map.Entry<String, MetricValue> e : r.entrySet()) {
                put(result, e.getKey(), combine(lConst, e.getValue()));
            }
            return result;
        }
        for (Map.Entry<String, MetricValue> e : l.entrySet()) {
            MetricValue other = rConst != null ? rConst : r.get(e.getKey());
            if (other != null) {
                put(result, e.getKey(), combine(e.getValue(), other));
            }
        }
        return result;
    }

    private static void put(Map<String, MetricValue> result, String key, MetricValue value) {
        if (value != null) {
            result.put(key, value);
        }
    }

    static MetricValue scalar(Map<String, MetricValue> values) {
        return values.size() == 1 ? values.get("") : null;
    }

    /** Labels and time of the keyed side of l and r. */
    static MetricValue keyed(MetricValue l, MetricValue r, Object value) {
        return (l.getLabels().isEmpty() ? r : l).withValue(value);
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append('(');
        left.appendTo(sb);
        sb.append(' ').append(operator()).append(' ');
        right.appendTo(sb);
        sb.append(')');
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        appendTo(sb);
        return sb.toString();
    }
}
