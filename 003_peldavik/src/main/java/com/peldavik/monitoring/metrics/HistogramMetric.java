/*
 * Latency histogram whose buckets default to LatencyMetric's defaults and whose unit defaults to
 * microseconds. The two shorter constructors each fill in one default and delegate to the
 * four-argument one. startTimer and start do the same thing: each returns a new MetricTimer that
 * runs from the moment of the call.
 */
package com.peldavik.monitoring.metrics;

import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A histogram of latencies in microseconds, measured with MetricTimers. */
public class HistogramMetric extends AbstractMetric {
    public static final long[] DEFAULT_BUCKETS = LatencyMetric.DEFAULT_BUCKETS;
    public static final Metrics$MetricDescription$Unit UNIT = Metrics$MetricDescription$Unit.MICROSECONDS;

    public HistogramMetric(String name, String description, long[] buckets) {
        this(name, description, buckets, UNIT);
    }

    public HistogramMetric(String name, String description, Metrics$MetricDescription$Unit unit) {
        this(name, description, DEFAULT_BUCKETS, unit);
    }

    public HistogramMetric(String name, String description, long[] buckets,
            Metrics$MetricDescription$Unit unit) {
        super(name, unit, description, buckets);
    }

    /**
     * Each call gives an independent timer; it records into this histogram only when stop or
     * record is called on it.
     */
    public MetricTimer startTimer() {
        return new MetricTimer(this);
    }

    public MetricTimer start() {
        return new MetricTimer(this);
    }
}
