package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;

/** The latency histogram of one label set of a LatencyMetricFamily. */
public class LabeledLatencyMetric extends HistogramRecorder {

    public LabeledLatencyMetric(AbstractMetric of, String... labels) {
        super(of, labels);
    }
}
