package com.peldavik.instrumentation.expression;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The rate per second at which the values of an expression (usually counters) changed within the
 * last windowSeconds. Each compute() adds the values it sees to a per-key history; a key seen
 * only once has rate 0.
 */
public class MetricRate implements Expression {
    private final Expression source;
    private final double windowSeconds;
    /** Per key: {time ms, value} pairs, oldest first. */
    private final Map<String, Deque<double[]>> history = new HashMap<>();

    public MetricRate(Expression source, double windowSeconds) {
        this.source = source;
        this.windowSeconds = windowSeconds;
    }

    @Override
    public synchronized Map<String, MetricValue> compute() {
        Map<String, MetricValue> values = source.compute();
        history.keySet().retainAll(values.keySet());
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (Map.Entry<String, MetricValue> e : values.entrySet()) {
            MetricValue value = e.getValue();
            double v = value.getDouble();
            if (Double.isNaN(v)) {
                continue;
            }
            Deque<double[]> points = history.computeIfAbsent(e.getKey(), k -> new ArrayDeque<>());
            double t = value.getTimestamp();
            if (points.isEmpty() || points.peekLast()[0] < t) {
                points.addLast(new double[] {t, v});
            }
            while (points.size() > 1 && points.peekFirst()[0] < t - windowSeconds * 1000) {
                points.removeFirst();
            }
            double[] first = points.peekFirst();
            double[] last = points.peekLast();
            double rate = last[0] > first[0] ? (last[1] - first[1]) * 1000 / (last[0] - first[0]) : 0;
            result.put(e.getKey(), value.withValue(rate));
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append("rate(");
        source.appendTo(sb);
        sb.append(", ").append(windowSeconds).append("s)");
    }
}
