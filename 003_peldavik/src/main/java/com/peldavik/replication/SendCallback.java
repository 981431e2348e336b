/*
 * Completion handler for a ReplicaRequestSender. On success it passes the owner's ReplicaSet,
 * filled through addReplicaResponse, to the wrapped handler. On failure it forwards the error
 * unchanged.
 */
package com.peldavik.replication;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SendCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
  final ResultHandler callback;
  final ReplicaRequestSender owner;

  SendCallback(ReplicaRequestSender owner, ResultHandler callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void onSuccess(Void v) {
    // Passes the ReplicaSet itself, not a copy, so the handler sees the slots as they are at
    // completion.
    callback.succeed(owner.targets);
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    callback.fail(error);
  }
}
