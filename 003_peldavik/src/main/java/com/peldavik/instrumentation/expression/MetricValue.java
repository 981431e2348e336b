package com.peldavik.instrumentation.expression;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * One value of a metric: its labels ("name=value"), the value (a Double or a String) and the time
 * it was reported in milliseconds. Made from a node, it stands for the values of that node.
 */
public class MetricValue implements Expression {
    private final Expression source;
    private final List<String> labels;
    private final Object value;
    private final long timestampMs;

    public MetricValue(Expression source) {
        this.source = source;
        this.labels = Collections.emptyList();
        this.value = null;
        this.timestampMs = 0;
    }

    public MetricValue(List<String> labels, Object value, long timestampMs) {
        this.source = null;
        this.labels = labels;
        this.value = value;
        this.timestampMs = timestampMs;
    }

    public List<String> getLabels() {
        return labels;
    }

    public Object getValue() {
        return value;
    }

    /** The value as a number, NaN for text that is no number. */
    public double getDouble() {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return Double.parseDouble(String.valueOf(value));
        } catch (NumberFormatException e) {
            return Double.NaN;
        }
    }

    public String getText() {
        return value instanceof Double && (Double) value == Math.rint((Double) value)
                && !Double.isInfinite((Double) value)
                ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
    }

    public long getTimestamp() {
        return timestampMs;
    }

    /** The value of the label with the given name, or null. */
    public String getLabel(String name) {
        for (String label : labels) {
            if (label.startsWith(name + "=")) {
                return label.substring(name.length() + 1);
            }
        }
        return null;
    }

    /** The same labels and time with another value. */
    public MetricValue withValue(Object newValue) {
        return new MetricValue(labels, newValue, timestampMs);
    }

    @Override
    public Map<String, MetricValue> compute() {
        if (source != null) {
            return source.compute();
        }
        return Collections.singletonMap(String.join(",", labels), this);
    }

    @Override
    public void appendTo(StringBuilder sb) {
        if (source != null) {
            source.appendTo(sb);
        } else {
            sb.append(getText());
        }
    }

    @Override
    public String toString() {
        return source != null ? "MetricValue(" + source + ")" : getText();
    }
}
