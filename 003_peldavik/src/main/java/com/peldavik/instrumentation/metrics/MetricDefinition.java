package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.monitoring.metrics.MetricUnit;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A counter, or a latency histogram whose timers record per label set. */
public class MetricDefinition extends AbstractMetric {

    public MetricDefinition(String name, Metrics$MetricDescription$Unit unit, String description) {
        super(name, unit, description, null);
    }

    public MetricDefinition(String name, String description, long[] buckets) {
        super(name, Metrics$MetricDescription$Unit.MICROSECONDS, description, buckets);
    }

    public MetricDefinition(String name, String description, MetricUnit unit) {
        this(name, description, LatencyMetric.DEFAULT_BUCKETS);
    }

    public void increment() {
        addTo(qualifier, 1);
    }

    /** A timer for the given label, started now; its start() begins a measurement. */
    public MetricTimer forLabel(String label) {
        return new MetricTimer(this, label);
    }

    public MetricTimer timer(String labels) {
        return new MetricTimer(this, labels);
    }

    public MetricTimer newTimer(String... labels) {
        return new MetricTimer(this, labels);
    }
}
