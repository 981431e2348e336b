/*
 * Result handler that applyAll creates for each backlogged entry it applies; every success
 * increments the backlog's applied-entries counter.
 */
package com.peldavik.replication;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class BacklogFlushCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
  final ReplicaBacklog backlog;

  BacklogFlushCallback(ReplicaBacklog backlog) {
    this.backlog = backlog;
  }

  @Override
  public void onSuccess(Void aVoid) {
    // appliedCounter is package-visible on ReplicaBacklog so this callback can update it.
    backlog.appliedCounter.increment();
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
  }
}
