package com.peldavik.replication;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * On success, hands the owner's ReplicaSet to the caller's handler. Errors pass through unchanged.
 */
class SendCallback extends ResultHandler<Void> {
  final ResultHandler<ReplicaSet> callback;
  final ReplicaRequestSender owner;

  SendCallback(ReplicaRequestSender owner, ResultHandler<ReplicaSet> callback) {
    this.owner = owner;
    this.callback = callback;
  }

  @Override
  public void onSuccess(Void v) {
    callback.succeed(owner.targets);
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    callback.fail(error);
  }
}
