package com.peldavik.monitoring.metrics;

import com.peldavik.foundation.TimeSync;
import com.peldavik.instrumentation.expression.Expression;
import com.peldavik.instrumentation.expression.MetricValue;
import com.peldavik.instrumentation.metric.MetricSource;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.IMetric;
import com.peldavik.instrumentation.metrics.LabeledMetric;
import com.peldavik.instrumentation.metrics.MetricFamily;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A counter per label set. In expressions a metric stands for its values keyed by their labels;
 * one got from a MetricSource stands for the values the registry collected under its name, keyed
 * by the labels it was asked for.
 */
public class Metric extends MetricFamily implements IMetric, LabeledMetric, Expression {
    private final MetricSource source;
    private final String[] keys;

    public Metric(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description);
        this.source = null;
        this.keys = new String[0];
    }

    /** The values source collected for name, keyed by the given labels. */
    public Metric(MetricSource source, String name, String... keys) {
        super(name);
        this.source = source;
        this.keys = keys;
    }

    public void increment() {
        addTo(qualifier, 1);
    }

    @Override
    public void increment(String label) {
        addTo(labels(label), 1);
    }

    public void decrement() {
        addTo(qualifier, -1);
    }

    public void add(long delta) {
        addTo(qualifier, delta);
    }

    @Override
    public Counter2 labeled(String labels) {
        return new Counter2(this, labels);
    }

    public Counter2 withLabel(String label) {
        return new Counter2(this, label);
    }

    @Override
    public Counter2 forLabel(String label) {
        return new Counter2(this, label);
    }

    public Counter2 forKey(String key) {
        return new Counter2(this, key);
    }

    @Override
    public Counter2 forTags(String tags) {
        return new Counter2(this, tags);
    }

    /** Drops the counter with the given label. */
    @Override
    public void remove(String label) {
        drop(labels(label));
    }

    public void removeLabel(String label) {
        drop(labels(label));
    }

    /** Drops the value kept for the label set (the labels joined with ","), as its source is gone. */
    public void update(String[] labels) {
        drop(labels(String.join(",", labels)));
    }

    @Override
    public Map<String, MetricValue> compute() {
        if (source != null) {
            return source.compute(getName(), keys);
        }
        long now = TimeSync.getMillis();
        Map<String, MetricValue> result = new LinkedHashMap<>();
        for (Map.Entry<List<String>, Double> e : values().entrySet()) {
            result.put(String.join(",", e.getKey()), new MetricValue(e.getKey(), e.getValue(), now));
        }
        return result;
    }

    @Override
    public void appendTo(StringBuilder sb) {
        sb.append(getName());
        if (keys.length > 0) {
            sb.append(Arrays.toString(keys));
        }
    }
}
