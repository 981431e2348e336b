/*
 * Receives the lock manager's answer to a primary's lock request and, on success, replicates the
 * resulting lock state to the backups. Its package-visible fields are read by
 * LockRequestRetryCallback, which handles the replication result and replies through the same
 * replyHandler.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.lock.LockManager;
import com.peldavik.data.replication.ReplicaSetUtil;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.foundation.execution.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.POSIXErrno;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

import java.util.List;

class LockRequestCallback extends ReplyCallback<Void> {
  final ReplicatedFile replicatedFile;
  final ReplyCallback replyHandler;
  final LockManager lockManager;
  final ReplicaState local;
  final ReplicationStage stage;

  LockRequestCallback(ReplicationStage replicationStage, ReplicatedFile replicatedFile,
      ReplyCallback replyHandler,
      LockManager lockManager, ReplicaState local) {
    this.stage = replicationStage;
    this.replicatedFile = replicatedFile;
    this.replyHandler = replyHandler;
    this.lockManager = lockManager;
    this.local = local;
  }

  @Override
  public void onSuccess(Void result, ExecutionContext ectx) {
    // The replica set version is taken when the lock succeeds and is handed to
    // LockRequestRetryCallback for error reporting.
    long replicaSetVersion = replicatedFile.getReplicaSetVersion();

    List backupLocations = replicatedFile.getBackupLocations();
    if (backupLocations == null) {
      replyHandler.replyError(ReplicaState.NO_REPLICA_SET, ectx);
      return;
    }

    // Without backups, the lock result is final and is answered at once.
    if (backupLocations.isEmpty()) {
      replyHandler.reply(null, ectx);
      return;
    }
    // The snapshot goes to every backup, but only writeQuorum(size) - 1 acknowledgements are
    // required, since the local primary is counted in size but not in the acknowledgement count.
    int replicaSetSize = backupLocations.size() + 1;
    int writeQuorum = ReplicaSetUtil.writeQuorum(replicaSetSize);
    stage.context.getReplicator().replicate(replicatedFile,
        replicatedFile.getLockState().getSnapshot(), backupLocations,
        writeQuorum - 1,
        new LockRequestRetryCallback(this, replicaSetVersion), ectx);

  }

  @Override
  public void onError(ErrorResponse error, ExecutionContext ectx) {
    // Only errors that are neither EAGAIN nor in ReplicationStage.retryableErrors are logged;
    // every error is still passed to the caller.
    if (error.getPosixErrno() != POSIXErrno.POSIX_ERROR_EAGAIN
        && !ReplicationStage.retryableErrors.contains(error.getErrorType())) {
      Logging.logMessage(Logging.LEVEL_INFO, this,
          "%s lock request for file %s failed, because %s / %s; client will retry if needed",
          lockManager.isRenewal() ? "Renew" : "Set", replicatedFile.getFileId(),
          error.getErrorType(),
          error.getErrorMessage());
    }

    replyHandler.replyError(error, ectx);
  }
}
