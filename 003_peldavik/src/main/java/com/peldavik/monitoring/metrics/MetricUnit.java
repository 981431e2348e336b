package com.peldavik.monitoring.metrics;

/** What a histogram metric measures. */
public enum MetricUnit {
    /** Durations in microseconds. */
    DURATION
}
