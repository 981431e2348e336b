/*
 * Relays the result of replicating a primary's lock list to its backups back to the original
 * caller. Success passes the null result straight on. On an error or a replication failure, the
 * stage context is told first, with the file, the replica set version captured before replication
 * began and the local replica state, and then the caller gets the error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.ReplicationCallbackAdapter;
import com.peldavik.data.replication.ReplicationFailure;
import com.peldavik.foundation.execution.Callback;
import com.peldavik.foundation.execution.ExecutionContext;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

class LockListCallback extends ReplicationCallbackAdapter<Void> {
  private final Callback replyHandler;
  private final ReplicatedFile file;
  private final long replicaSetVersion;
  private final ReplicaState replicaState;
  private final LockReplicationStage stage;

  LockListCallback(LockReplicationStage stage, Callback replyHandler,
      ReplicatedFile replicatedFile, long replicaSetVersion, ReplicaState local) {
    this.stage = stage;
    this.replyHandler = replyHandler;
    this.file = replicatedFile;
    this.replicaSetVersion = replicaSetVersion;
    this.replicaState = local;
  }

  @Override
  public void onSuccess(Void result, ExecutionContext ectx) {
    replyHandler.success(result);
  }

  @Override
  public void onError(ErrorResponse error, ExecutionContext ectx) {
    stage.context.handleReplicationError(file, replicaSetVersion, error, replicaState, ectx);
    replyHandler.failure(error);
  }

  @Override
  public void onFailure(ReplicationFailure failure, ExecutionContext ectx) {
    // handleReplicationFailure also turns the failure into the ErrorResponse that the caller
    // receives.
    ErrorResponse e =
        stage.context.handleReplicationFailure(file, replicaSetVersion, failure, replicaState, ectx);
    replyHandler.failure(e);
  }
}
