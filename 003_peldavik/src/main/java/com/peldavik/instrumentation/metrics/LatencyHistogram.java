package com.peldavik.instrumentation.metrics;

/** A histogram of latencies in microseconds. */
public class LatencyHistogram extends LatencyMetric {

    public LatencyHistogram(String name, String description, long[] buckets) {
        super(name, description, buckets);
    }
}
