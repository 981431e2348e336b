package com.peldavik.data.ec;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collection;
import java.util.List;

/**
 * Reports to the callback at most once: the first success, or the last error once every target
 * has failed.
 */
class FanOutCallback extends ResultHandler {
  final ResponseHandler callback;
  final Collection targets;
  int errorCount;

  final QuorumReplicator replicator;

  boolean completed;

  FanOutCallback(QuorumReplicator replicator, ResponseHandler callback, Collection targets) {
    this.replicator = replicator;
    this.callback = callback;
    this.targets = targets;
  }

  /**
   * Synchronized with onError so that completed is checked and set under one lock, and the
   * callback sees exactly one terminal call.
   */
  public synchronized void onSuccess(List result) {
    if (!this.completed) {
      this.callback.send(result, OperationContext.current());
      this.completed = true;
    }
  }

  public synchronized void onError(RPC$RPCHeader$ErrorResponse error) {
    if (!this.completed) {
      // With 3 targets, the first two errors are dropped and the third is sent.
      this.errorCount++;
      if (this.errorCount == this.targets.size()) {
        this.callback.sendError(error, OperationContext.current());
        this.completed = true;
      }
    }
  }

  @Override
  public void handleResult(Object obj) {
    onSuccess((List) obj);
  }

  @Override
  public void handleError(Object obj) {
    onError((RPC$RPCHeader$ErrorResponse) obj);
  }
}
