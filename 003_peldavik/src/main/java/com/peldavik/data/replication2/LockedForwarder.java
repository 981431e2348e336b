/*
 * Forwards flease lease results and failures to the file's statusChangeListener when one is set.
 * Each call runs inside an execution context scope and is timed by a ThreadLock taken from
 * lockProvider.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.ByteString;
import com.peldavik.flease.FleaseCallback;
import com.peldavik.flease.Lease;
import com.peldavik.flease.proposer.FailureReason;

class LockedForwarder implements FleaseCallback {
  final FleaseReplica file;
  final com.peldavik.monitoring.metrics.MetricTimer lockProvider;

  LockedForwarder(FleaseReplica file, com.peldavik.monitoring.metrics.MetricTimer lockProvider) {
    this.file = file;
    this.lockProvider = lockProvider;
  }

  @Override
  public void onResult(ByteString cellId, Lease lease) {
    // Started before the context is entered and stopped in finally, after the scope has closed, so
    // it is stopped even if the listener throws.
    com.peldavik.instrumentation.metrics.ThreadLock lock = lockProvider.start();
    try (com.peldavik.foundation.concurrent.ContextScope context =
             com.peldavik.foundation.concurrent.ExecutionContext.enter(2)) {
      if (file.statusChangeListener != null) {
        file.statusChangeListener.onResult(cellId, lease);
      }
    } finally {
      lock.stop();
    }
  }

  @Override
  public void onFailure(ByteString cellId, FailureReason error) {
    com.peldavik.instrumentation.metrics.ThreadLock lock = lockProvider.start();
    try (com.peldavik.foundation.concurrent.ContextScope context =
             com.peldavik.foundation.concurrent.ExecutionContext.enter(2)) {
      if (file.statusChangeListener != null) {
        file.statusChangeListener.onFailure(cellId, error);
      }
    } finally {
      lock.stop();
    }
  }
}
