package com.peldavik.instrumentation.metrics;

/** A metric with one counter per tag set ("a=1,b=2"). */
public interface IMetric {

    Counter2 forTags(String tags);

    void remove(String tags);
}
