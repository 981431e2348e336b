package com.peldavik.monitoring.window;

import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.expression.Expression;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * How much the counters of a source grew within the last windowSeconds: each compute() adds the
 * values it sees to a per-key history and gives the newest value minus the oldest one in the
 * window.
 */
public class WindowedMetricSource implements Expression {
    private final Expression source;
    private final long windowSeconds;
    /** Per key: {time ms, value} pairs, oldest first. */
    private final Map<String, Deque<double[]>> history = new HashMap<>();

    public WindowedMetricSource(Expression source, long windowSeconds) {
        this.source = source;
        this.windowSeconds = windowSeconds;
    }

    @Override
    public synchronized Map<String, MetricValue> compute() {
        long now = TimeSync.getMillis();
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (Map.Entry<String, MetricValue> e : source.compute().entrySet()) {
            double v = e.getValue().getDouble();
            if (Double.isNaN(v)) {
                continue;
            }
            Deque<double[]> points = history.computeIfAbsent(e.getKey(), k -> new ArrayDeque<>());
            points.addLast(new double[] {now, v});
            while (points.size() > 1 && points.peekFirst()[0] < now - windowSeconds * 1000) {
                points.removeFirst();
            }
            result.put(e.getKey(), e.getValue().withValue(v - points.peekFirst()[1]));
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append("window(");
        source.appendTo(sb);
        sb.append(", ").append(windowSeconds).append("s)");
    }
}
