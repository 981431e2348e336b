/*
 * Keeps a lazily created singleton with one in-flight counter and one latency timer per file
 * system operation, stored at the operation's ordinal. startTimer hands this object to a new
 * OperationTimer, which updates the pair for its operation. countOperation and OperationTimer both
 * add to the shared operations total.
 */
package com.peldavik.metadata;

import com.peldavik.instrumentation.metrics.GaugeMetric;
import com.peldavik.instrumentation.metrics.LabeledMetric;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.instrumentation.metrics.MetricDefinition;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.rpc.Cancellable;

/** Metrics for the different types of operations. */
public class OperationMetrics {
  private static final LabeledMetric operationsInFlight = new GaugeMetric(
      "/metadata/operations_in_flight", Metrics$MetricDescription$Unit.NO_UNIT,
      "Number of operations in flight");

  static final LabeledMetric operationsTotal = new Metric(
      "/metadata/operations_total", Metrics$MetricDescription$Unit.NO_UNIT,
      "Total number of operations");

  private static final MetricDefinition operationsLatency = new MetricDefinition(
      "/metadata/operations_latency", "Number of operations", LatencyMetric.DEFAULT_BUCKETS);

  private static OperationMetrics instance;

  /**
   * The array is sized from values().length, so adding an enum constant adds a slot automatically;
   * the constructor fills every slot.
   */
  final OperationMetricPair[] pairs =
      new OperationMetricPair[FileSystemOperation.values().length];

  private OperationMetrics() {
    for (FileSystemOperation operation : FileSystemOperation.values()) {
      // For READDIR the tags are "op=readdir", built from the enum's label and not from its
      // constant name.
      String tags = "op=" + operation.toString();
      pairs[operation.ordinal()] =  new OperationMetricPair(
          operationsInFlight.labeled(tags), operationsLatency.timer(tags));
    }
  }

  Cancellable startTimer(FileSystemOperation operation, String tenantUuid, String volumeUuid) {
    return new OperationTimer(this, operation, tenantUuid, volumeUuid);
  }

  /**
   * Synchronized so that concurrent first calls build only one instance.
   */
  public synchronized static OperationMetrics getInstance() {
    if (instance == null) {
      instance = new OperationMetrics();
    }
    return instance;
  }

  public void countOperation(String tags) {
    operationsTotal.increment(tags);
  }
}
