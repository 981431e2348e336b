/*
 * Reports the outcome of a replication factor update on the owning copy task's callback. A success
 * becomes a progress update that carries the placement state, and a failure becomes a task error
 * that keeps the error type and message.
 */
package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.placement.enforce.PlacementState;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ReplicationFactorHandler extends ResultHandler<PlacementState, RPC$RPCHeader$ErrorResponse> {

  final CopyFilesTask owner;

  ReplicationFactorHandler(CopyFilesTask owner) {
    this.owner = owner;
  }

  @Override
  public void onSuccess(PlacementState state) {
    owner.callback.succeed(new TaskProgress(TaskState.UPDATED_REPLICATION_FACTOR, state));
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse error) {
    owner.callback.fail(new TaskError(TaskOperation.UPDATE_REPLICATION_FACTOR, error.getErrorType(), error.getErrorMessage()));
  }

}
