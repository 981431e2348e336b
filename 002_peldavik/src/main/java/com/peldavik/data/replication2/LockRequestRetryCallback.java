/*
 * Finishes a lock request once its lock state snapshot has gone to the backups. Success replies
 * with the result. An error or a replication failure is logged at info level, reported to the
 * stage context with the replica set version captured by LockRequestCallback, and then replied to
 * the client. Nothing is resubmitted here; the log text leaves any retry to the client.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.replication.ReplicationCallbackAdapter;
import com.peldavik.data.replication.ReplicationFailure;
import com.peldavik.foundation.execution.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class LockRequestRetryCallback extends ReplicationCallbackAdapter<Void> {
  private final long replicaSetVersion;
  private final LockRequestCallback parent;

  LockRequestRetryCallback(LockRequestCallback lockRequestCallback, long replicaSetVersion) {
    this.parent = lockRequestCallback;
    this.replicaSetVersion = replicaSetVersion;
  }

  @Override
  public void onSuccess(Void result, ExecutionContext ectx) {
    parent.replyHandler.reply(result, ectx);
  }

  @Override
  public void onError(ErrorResponse error, ExecutionContext ectx) {
    Logging.logMessage(Logging.LEVEL_INFO, this,
        "Replicating %s lock request for file %s failed, because %s / %s; client will retry if " +
            "needed.",
        parent.lockManager.isRenewal() ? "Renew" : "Set", parent.replicatedFile.getFileId(),
        error.getErrorType(), error.getErrorMessage());

    parent.stage.context.handleReplicationError(parent.replicatedFile, replicaSetVersion, error,
        parent.local, ectx);
    parent.replyHandler.replyError(error, ectx);
  }

  @Override
  public void onFailure(ReplicationFailure error, ExecutionContext ectx) {
    Logging.logMessage(
        Logging.LEVEL_INFO,
        this,
        "Replicating %s lock request for file %s failed, because %s; client will retry" +
            " if needed.",
        parent.lockManager.isRenewal() ? "Renew" : "Set", parent.replicatedFile.getFileId(),
        error);

    // For a ReplicationFailure, the context produces the ErrorResponse that is replied, whereas
    // onError passes the received error on unchanged.
    ErrorResponse err =
        parent.stage.context.handleReplicationFailure(parent.replicatedFile, replicaSetVersion,
            error, parent.local, ectx);
    parent.replyHandler.replyError(err, ectx);
  }
}
