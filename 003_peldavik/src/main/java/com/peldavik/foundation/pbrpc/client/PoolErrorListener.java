/*
 * Lifecycle hook attached to each pooled worker: startup and shutdown are ignored, and every error
 * passed to onError goes to the global ErrorReporter.
 */
package com.peldavik.foundation.pbrpc.client;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.foundation.LifecycleListener;

class PoolErrorListener implements LifecycleListener {

  final PooledRpcClient pool;

  PoolErrorListener(PooledRpcClient pool) {
    this.pool = pool;
  }

  @Override
  public void onStartup() {
    // no-op
  }

  @Override
  public void onShutdown() {
    // no-op
  }

  @Override
  public void onError(Throwable t) {
    ErrorReporter.report(t);
  }
}
