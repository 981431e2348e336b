/*
 * Records latencies into a bucketed histogram per label set, handing out a HistogramRecorder bound
 * to one label set so callers record samples without repeating their labels.
 */
package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

/** A latency histogram per label set. */
public class LatencyMetricFamily extends AbstractMetric {

    public LatencyMetricFamily(String name, String description, long[] buckets,
            Metrics$MetricDescription$Unit unit) {
        super(name, unit, description, buckets);
    }

    public HistogramRecorder withLabels(String labels) {
        return new HistogramRecorder(this, labels);
    }
}
