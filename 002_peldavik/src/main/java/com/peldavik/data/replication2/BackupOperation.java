/*
 * Runs a queued operation on a replica that must currently be the backup for its file. run first
 * lets the device refuse the request when it is unavailable. It then asks
 * ReplicationStage.backupRejectError about the current replica state and calls the subclass's
 * execute only when that returns null; any other answer fails the callback. Exceptions from either
 * step are logged, turned into an ErrorResponse, reported to the stage context and sent to the
 * callback.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.foundation.execution.Callback;
import com.peldavik.foundation.execution.Tracer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.Checks;

/**
 * Operation to be executed when the local replica is the &amp;backup&amp;.
 */
abstract class BackupOperation extends ReplicationOperation {
  final ReplicationStage stage;

  BackupOperation(ReplicationStage stage, ReplicatedFile replicatedFile, Callback callback) {
    super(replicatedFile, callback);
    this.stage = stage;
  }

  @Override
  public void run() {
    assert stage.context.getDevice().getId().equals(replicatedFile.getDeviceId());

    if (stage.context.getDevice().rejectIfUnavailable(getCallback())) {
      return;
    }

    try {
      // An unexpected role makes backupRejectError throw IllegalStateException, which the catch
      // below turns into an error reply.
      ErrorResponse backupRejectError = ReplicationStage.backupRejectError(getReplicaState());
      if (backupRejectError == null) {
        Tracer.trace("ReplSt:Backup:execute");
        execute();
      } else {
        getCallback().failure(backupRejectError);
      }
    } catch (Throwable e) {
      Logging.logError(Logging.LEVEL_ERROR, this, e,
          "Backup replication operation failed due to exception (f:%s d:%s)",
          replicatedFile.getFileId(), replicatedFile.getDeviceId());

      ErrorResponse reason = Checks.fromThrowable(e);
      stage.context.handleOperationError(replicatedFile, -1, reason, false, getReplicaState(),
          getExecutionContext());
      getCallback().failure(reason);
    }
  }

  abstract void execute();
}
