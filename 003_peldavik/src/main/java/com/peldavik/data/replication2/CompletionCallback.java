/*
 * Per-replica callback created by PrimaryState. Successes go straight to the owner's ackCounter,
 * while failures are first recorded against the target replica and then counted.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class CompletionCallback extends ResultHandler {
  final PrimaryState owner;
  final ConfigHelper target;

  CompletionCallback(PrimaryState owner, ConfigHelper target) {
    this.owner = owner;
    this.target = target;
  }

  public void onSuccess(Void completion) {
    owner.ackCounter.succeed(completion);
  }

  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    // The error is recorded first so that it is already tracked if this failure is the one that
    // completes the count.
    owner.recordResponse(target, error);

    owner.ackCounter.fail(error);
  }

  @Override
  public void handleResult(Object result) {
    onSuccess((Void) result);
  }

  @Override
  public void handleError(Object error) {
    onFailure((RPC$RPCHeader$ErrorResponse) error);
  }
}
