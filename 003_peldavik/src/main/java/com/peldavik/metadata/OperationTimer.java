/*
 * Counts one operation while it runs. Construction raises the operation's in-flight gauge and,
 * when a tenant is given, a per-tenant total. setTimeoutMs or cancel later lowers the in-flight
 * gauge.
 */
package com.peldavik.metadata;

import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.rpc.Cancellable;

/** Tracks an operation in the metadata service. */
class OperationTimer implements Cancellable {
  final OperationMetrics owner;
  private final OperationMetricPair pair;
  private final MetricTimer latency;
  private final Counter2 tenantMetric;

  OperationTimer(OperationMetrics owner,
      FileSystemOperation operation, String tenantUuid, String volumeUuid) {
    this.owner = owner;

    if (tenantUuid != null) {
      String tags;
      // A null volumeUuid still appears in the tags, as "volume-uuid=null".
      tags = "op=" + operation + ",tenant-uuid=" + tenantUuid
          + ",volume-uuid=" + volumeUuid;

      tenantMetric = OperationMetrics.operationsTotal.labeled(tags);
      tenantMetric.increment();
    } else {
      tenantMetric = null;
    }

    pair = owner.pairs[operation.ordinal()];
    pair.inFlight.increment();
    latency = pair.latency;
  }

  @Override
  public void setTimeoutMs(long timeoutMs) {
    // The value passed in is multiplied by 1000 before it is recorded, so 7 is recorded as 7000.
    latency.record(timeoutMs * 1000);
    pair.inFlight.decrement();
  }

  @Override
  public void cancel() {
    // The in-flight gauge returns to its earlier value only if exactly one of setTimeoutMs or
    // cancel runs per timer.
    pair.inFlight.decrement();
    if (tenantMetric != null) {
      tenantMetric.decrement();
    }
  }
}
