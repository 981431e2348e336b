package com.peldavik.instrumentation.metrics;

/** Told by a MetricSource whenever new metric values have arrived. */
public interface MetricListener {

    void evaluate();
}
