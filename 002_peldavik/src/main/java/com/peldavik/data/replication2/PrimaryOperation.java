/*
 * Runs a queued operation on a replica acting as primary for its file. run lets the device refuse
 * the request when it is unavailable, and otherwise calls the subclass's execute with no role
 * check of its own. Any throwable is logged, converted by Checks.fromThrowable, reported to the
 * stage context with -1 as the version and false, and then sent to the callback.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.foundation.execution.Callback;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.Checks;

/**
 * Operation to be executed when the local replica is the &amp;primary&amp;.
 */
abstract class PrimaryOperation extends ReplicationOperation {
  final ReplicationStage stage;

  PrimaryOperation(ReplicationStage stage, ReplicatedFile replicatedFile, Callback callback) {
    super(replicatedFile, callback);
    this.stage = stage;
  }

  abstract void execute();

  @Override
  public void run() {
    assert stage.context.getDevice().getId().equals(replicatedFile.getDeviceId());

    if (stage.context.getDevice().rejectIfUnavailable(getCallback())) {
      return;
    }

    try {
      execute();
    } catch (Throwable e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e,
          "Replication operation failed due to exception (f:%s d:%s)", replicatedFile.getFileId(),
          replicatedFile.getDeviceId());

      ErrorResponse reason = Checks.fromThrowable(e);
      stage.context.handleOperationError(replicatedFile, -1, reason, false, getReplicaState(),
          getExecutionContext());
      getCallback().failure(reason);
    }
  }
}
