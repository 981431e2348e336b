/*
 * Holds one operation's in-flight counter and latency timer, shared by every OperationTimer for
 * that operation.
 */
package com.peldavik.metadata;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.MetricTimer;

class OperationMetricPair {
  Counter2 inFlight;
  MetricTimer latency;

  OperationMetricPair(Counter2 inFlight, MetricTimer latency) {
    this.inFlight = inFlight;
    this.latency = latency;
  }
}
