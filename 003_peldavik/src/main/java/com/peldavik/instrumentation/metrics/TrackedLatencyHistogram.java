package com.peldavik.instrumentation.metrics;

/** A histogram of latencies in microseconds. */
public class TrackedLatencyHistogram extends LatencyMetric {

    public TrackedLatencyHistogram(String name, String description, long[] buckets) {
        super(name, description, buckets);
    }
}
