package com.peldavik.monitoring.metrics;

/** Receives the current value of a measured quantity, e.g. the size of a log file. */
public interface MetricGroup {

    void setValue(long value);
}
