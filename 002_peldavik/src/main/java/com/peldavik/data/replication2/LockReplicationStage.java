/*
 * Handles lock traffic for a replicated file: sending the primary's lock list to backups,
 * answering single lock requests, applying a lock list update and accepting a lock list from the
 * primary. Each public entry point follows the same pattern. When the execution context requires
 * queueing, or the file has no active replica state yet, it wraps its arguments in an operation
 * and enqueues it; otherwise it checks the local role and does the work inline. The first three
 * entry points need the primary role, and receiveLockList needs the backup role.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.lock.FileLockRequest;
import com.peldavik.data.lock.FileLockState;
import com.peldavik.data.lock.LockListRequest;
import com.peldavik.data.lock.LockManager;
import com.peldavik.data.replication.ReplicaSetUtil;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.ReplicaStorage;
import com.peldavik.data.replication.StageContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.execution.Callback;
import com.peldavik.foundation.execution.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.STORAGESERVICEREPLICATION.ReplicatedFileLockList;
import com.peldavik.rpc.Checks;

import java.util.List;

public class LockReplicationStage extends ReplicationStage {
  public LockReplicationStage(StageContext context) {
    super(context);
  }

  public void sendLockList(ReplicatedFile replicatedFile, LockManager lockm, Callback reply,
      ExecutionContext ectx) {
    // Deferred work runs later through the file's operation queue, and the caller's reply is
    // answered from there rather than here.
    if (ectx.requiresQueueing()) {
      enqueueOperation(replicatedFile, ectx,
          new ReplicatedLockOperation(this, replicatedFile, lockm, reply));
      return;
    }

    ReplicaState state = replicatedFile.getActiveReplicaState();
    if (state == null) {
      enqueueOperation(replicatedFile, ectx,
          new ReplicatedLockOperation(this, replicatedFile, lockm, reply));
      return;
    }

    // rejectIfWrongRole has already failed reply when it returns true, so the only thing left to
    // do is return.
    if (rejectIfWrongRole(replicatedFile, state, ReplicaRoleFilter.PRIMARY, reply)) {
      return;
    }

    sendLockListToBackups(lockm, state, replicatedFile, ReplyCallback.wrap(reply), ectx);
  }

  public void requestFileLock(ReplicatedFile replicatedFile, FileLockRequest lock, Callback reply,
      ExecutionContext ectx) {
    if (ectx.requiresQueueing()) {
      enqueueOperation(replicatedFile, ectx,
          new RequestFileLockOperation(this, replicatedFile, reply, lock));
      return;
    }

    ReplicaState state = replicatedFile.getActiveReplicaState();
    if (state == null) {
      enqueueOperation(replicatedFile, ectx,
          new RequestFileLockOperation(this, replicatedFile, reply, lock));
      return;
    }

    if (rejectIfWrongRole(replicatedFile, state, ReplicaRoleFilter.PRIMARY, reply)) {
      return;
    }

    completeFileLock(replicatedFile, lock, reply);
  }

  private void completeFileLock(ReplicatedFile replicatedFile, FileLockRequest lock, Callback reply) {
    // The result of handleLockRequest is the success value; nothing is replicated to backups on
    // this path.
    reply.success(replicatedFile.getLockState().handleLockRequest(lock));
  }

  public void updateLockList(ReplicatedFile replicatedFile, LockListRequest lockups, Callback reply,
      ExecutionContext ectx) {
    if (ectx.requiresQueueing()) {
      enqueueOperation(replicatedFile, ectx,
          new UpdateLockListOperation(this, replicatedFile, reply, lockups));
      return;
    }

    ReplicaState state = replicatedFile.getActiveReplicaState();
    if (state == null) {
      enqueueOperation(replicatedFile, ectx,
          new UpdateLockListOperation(this, replicatedFile, reply, lockups));
      return;
    }

    if (rejectIfWrongRole(replicatedFile, state, ReplicaRoleFilter.PRIMARY, reply)) {
      return;
    }

    applyLockList(state, replicatedFile, lockups, reply, ectx);
  }

  private void applyLockList(ReplicaState state, ReplicatedFile replicatedFile,
      LockListRequest lockups, Callback reply,
      ExecutionContext ectx) {
    // The version is read before any change, so LockListCallback reports errors against the
    // replica set that was current when the update started.
    long replicaSetVersion = replicatedFile.getReplicaSetVersion();

    List backupLocations = replicatedFile.getBackupLocations();
    // A null backup list means no replica set is known, which fails the request; an empty list,
    // handled further down, means there are no backups.
    if (backupLocations == null) {
      reply.failure(ReplicaState.NO_REPLICA_SET);
      return;
    }

    try {
      // The update is persisted to the replica's lock store first, so if that throws, the
      // in-memory lock state below is never touched. A RETRY_OTHER_IMMEDIATELY error is also
      // reported to the stage context, with -1 in the replica set version argument.
      ReplicaStorage persistence = state.getStorage();
      lockups.apply(persistence.getLockStore(), persistence.load(FileLockState.storageKey()));
    } catch (ErrorResponseException e) {
      if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
        context.handleReplicationError(replicatedFile, -1, e.getErrorResponse(), state, ectx);
      }
      reply.failure(e.getErrorResponse());
      return;
    }

    try {
      // With assertions disabled, a failure here is returned to the caller after the update has
      // already been persisted above.
      replicatedFile.getLockState().applyLockList(lockups, ectx);
    } catch (ErrorResponseException e) {
      Logging.logError(
          Logging.LEVEL_ERROR,
          this,
          e,
          "Version number expiration should not be possible at this point, retry imminent.");
      assert false : "Version number expiration should not be possible at this point: " + e;
      reply.failure(e.getErrorResponse());
      return;
    }

    if (backupLocations.isEmpty()) {
      reply.success(null);
      return;
    }

    // The local primary counts toward the set size but not toward the acknowledgement count: two
    // backups give a set of three, which requires writeQuorum(3) - 1 backup acknowledgements.
    int replicaSetSize = backupLocations.size() + 1;
    int writeQuorum = ReplicaSetUtil.writeQuorum(replicaSetSize);

    context.getReplicator().replicate(replicatedFile,
        replicatedFile.getLockState().getSnapshot(), backupLocations, writeQuorum - 1,
        new LockListCallback(this, reply, replicatedFile, replicaSetVersion, state),
        ectx);
  }

  public void receiveLockList(ReplicatedFile replicatedFile, ReplicatedFileLockList lockups,
      Callback reply, ExecutionContext ectx) {
    Logging.logMessage(Logging.LEVEL_DEBUG, this, "file lock list received (fid:%s v:%d)",
        replicatedFile.getFileId(), lockups.getVersion());
    if (ectx.requiresQueueing()) {
      enqueueOperation(replicatedFile, ectx,
          new ReceiveLockListOperation(this, replicatedFile, reply, lockups));
      return;
    }

    ReplicaState state = replicatedFile.getActiveReplicaState();
    if (state == null) {
      enqueueOperation(replicatedFile, ectx,
          new ReceiveLockListOperation(this, replicatedFile, reply, lockups));
      return;
    }

    if (rejectIfWrongRole(replicatedFile, state, ReplicaRoleFilter.BACKUP, reply)) {
      return;
    }

    checkLockListVersion(state, replicatedFile, lockups, reply);
  }

  private void checkLockListVersion(ReplicaState state, ReplicatedFile replicatedFile,
      ReplicatedFileLockList lockups,
      Callback reply) {
    FileLockState nativeImpl = replicatedFile.getLockState();
    // A false result from updateFromReplica is reported as the local list being newer than the
    // received one, with both versions in the message.
    if (nativeImpl.updateFromReplica(lockups)) {
      reply.success(null);
    } else {
      reply.failure(Checks.getErrorResponse(ErrorType.INTERNAL_SERVER_ERROR,
          "local lock list version %d is newer than the lock list update version %d",
          nativeImpl.getVersion(), lockups.getVersion()));
    }
  }
}
