package com.peldavik.instrumentation.metrics;

import com.peldavik.monitoring.metrics.AbstractMetric;

/** Records samples into the histogram of one label set of a metric. */
public class HistogramRecorder extends AbstractMetric {

    public HistogramRecorder(AbstractMetric of, String... labels) {
        super(of, labels);
    }

    public void record(long sample) {
        observe(qualifier, sample);
    }
}
