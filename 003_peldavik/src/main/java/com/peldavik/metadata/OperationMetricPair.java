package com.peldavik.metadata;

import com.peldavik.instrumentation.metrics.Counter;
import com.peldavik.instrumentation.metrics.MetricTimer;

/**
 * In-flight gauge and latency timer for one operation, shared by every OperationTimer.
 */
class OperationMetricPair {
  Counter inFlight;
  MetricTimer latency;

  OperationMetricPair(Counter inFlight, MetricTimer latency) {
    this.inFlight = inFlight;
    this.latency = latency;
  }
}
