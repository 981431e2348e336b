package com.peldavik.monitoring.metrics;

import com.peldavik.proto.Metrics$MetricStream;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * All metrics of this process. Every metric adds itself when it is created. The registry holds
 * them weakly, so metrics of objects that are gone drop out.
 */
public class MetricRegistry {
    private static final MetricRegistry INSTANCE = new MetricRegistry();

    private final Set<AbstractMetric> metrics =
            Collections.synchronizedSet(Collections.newSetFromMap(new WeakHashMap<>()));

    public static MetricRegistry getInstance() {
        return INSTANCE;
    }

    void add(AbstractMetric metric) {
        metrics.add(metric);
    }

    /** The metrics, sorted by name. */
    public List<AbstractMetric> getAll() {
        List<AbstractMetric> result;
        synchronized (metrics) {
            result = new ArrayList<>(metrics);
        }
        result.sort(Comparator.comparing(AbstractMetric::getName));
        return result;
    }

    /** The first metric with the given name, or null. */
    public AbstractMetric get(String name) {
        for (AbstractMetric metric : getAll()) {
            if (metric.getName().equals(name)) {
                return metric;
            }
        }
        return null;
    }

    /** The values of all metrics. */
    public List<Metrics$MetricStream> getMetrics() {
        return getMetrics(Collections.emptyList(), Collections.emptyList());
    }

    /**
     * The values of the metrics with the given names (all if names is empty), every qualifier
     * prefixed by labels.
     */
    public List<Metrics$MetricStream> getMetrics(List<String> labels, Collection<String> names) {
        List<Metrics$MetricStream> result = new ArrayList<>();
        for (AbstractMetric metric : getAll()) {
            if (names.isEmpty() || names.contains(metric.getName())) {
                result.add(metric.toStream(labels));
            }
        }
        return result;
    }
}
