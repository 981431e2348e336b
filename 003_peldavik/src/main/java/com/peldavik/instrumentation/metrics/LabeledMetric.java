package com.peldavik.instrumentation.metrics;

/** A metric with one counter per label set. */
public interface LabeledMetric {

    Counter2 labeled(String labels);

    void increment(String labels);

    Counter2 forLabel(String label);
}
