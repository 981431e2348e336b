package com.peldavik.monitoring.registry;

/** The metric source the device health checks read their error counts from. */
public class StatsRegistry extends com.peldavik.instrumentation.metric.MetricSource {
}
