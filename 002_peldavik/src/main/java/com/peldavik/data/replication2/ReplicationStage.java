/*
 * Provides the shared machinery for stages that serialise operations per replicated file.
 * Subclasses defer work with enqueueOperation, which adds the operation to the file's queue and
 * asks the stage context to schedule the file. They check the local replica's role with
 * rejectIfWrongRole before doing work inline. Role checks yield a redirect to the primary, a fixed
 * rejection, or a failed replica's own error, and sendLockListToBackups is the shared start of
 * lock replication from a primary.
 */
package com.peldavik.data.replication2;

import com.google.common.base.Preconditions;
import com.peldavik.common.location.ReplicaLocation;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.lock.FileLockState;
import com.peldavik.data.lock.LockManager;
import com.peldavik.data.replication.FailedReplicaState;
import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.replication.ReplicaState;
import com.peldavik.data.replication.ReplicaStorage;
import com.peldavik.data.replication.StageContext;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.execution.Callback;
import com.peldavik.foundation.execution.ExecutionContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.monitoring.metrics.Metric;
import com.peldavik.proto.Metrics.MetricDescription.Unit;
import com.peldavik.proto.RPC.ErrorType;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;
import com.peldavik.rpc.Checks;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Base class for a processor for serialized operations on a replicated file.
 */
public abstract class ReplicationStage {
  private static final Metric queueFullMetric =
      new Metric("/osd/replication/operation_queue_full", Unit.NO_UNIT,
          "Number of times a request is rejected due the operation queue being full");

  /**
   * Waiting longer than this, two seconds by default, while the replica is in WAIT_FOR_LEASE is
   * counted in stuckWaitMetric when a queued operation is rejected.
   */
  private static final TimeConstant leaseWarningThreshold =
      new TimeConstant("data.replication.stuckInWaitForLeaseWarningThreashold", 2, TimeUnit.SECONDS);

  private static final Metric stuckWaitMetric =
      new Metric("/osd/replication/stuck_wait_for_lease", Unit.NO_UNIT,
          "Number of times a request is rejected due a lease negotiation taking longer than "
              + ReplicationStage.leaseWarningThreshold.getInS() + "seconds");

  /**
   * A pre-built error created once and returned to every backup request whose primary cannot be
   * found.
   */
  private static final ErrorResponse backupRedirectError =
      Checks.getErrorResponse(ErrorType.RETRY_OTHER_IMMEDIATELY,
          "Local replica is backup and cannot determine current primary.");

  private static final ErrorResponse primaryRejectError =
      Checks.getErrorResponse(ErrorType.STORAGE_ERROR,
          "device is primary, reject all backup operations");

  protected final StageContext context;

  protected ReplicationStage(StageContext context) {
    this.context = context;
  }

  /**
   * Enqueues the operation into the shards queue for execution in the replica stage.
   *
   * @param replicatedFile the target file of the operation
   * @param ectx           the execution context
   * @param operation      the operation to enqueue
   */
  protected void enqueueOperation(ReplicatedFile replicatedFile, ExecutionContext ectx,
      ReplicationOperation operation) {
    // Both checks throw IllegalArgumentException: the operation must target this stage's device
    // and the same file.
    Preconditions.checkArgument(context.getDevice().getId().equals(replicatedFile.getDeviceId()),
        "invalid target device %s for replication stage of device %s",
        replicatedFile.getDeviceId(), context.getDevice().getId());
    Preconditions.checkArgument(replicatedFile.getFileId()
        .equals(operation.replicatedFile.getFileId()),
        "invalid target file %s for operation shard %s", replicatedFile.getFileId(),
        operation.replicatedFile.getFileId());

    // The operation is added to the file's queue inside rejectOnQueueOverflow; on overflow its
    // callback has already failed there, and scheduling below still goes ahead.
    rejectOnQueueOverflow(replicatedFile, operation);
    // The version is read before scheduling, so a refusal from schedule fails the pending
    // operations of the replica set version that was current when this operation was added.
    long replicaSetVersion = replicatedFile.getReplicaSetVersion();
    ErrorResponse nack = context.schedule(replicatedFile, ectx);
    if (nack != null) {
      replicatedFile.failPendingOperations(replicaSetVersion, nack, ectx);
    }
  }

  /**
   * Error types that LockRequestCallback treats as routine: lock errors of these types, or with
   * EAGAIN, are not logged at info level.
   */
  static final Set retryableErrors =
      Collections.unmodifiableSet(EnumSet.of(
          ErrorType.ENTITY_IN_USE,
          ErrorType.RETRY,
          ErrorType.QUEUE_FULL));

  /**
   * Sends the locks of this primary to the backup replicas.
   */
  protected
  void sendLockListToBackups(LockManager lockManager,
      ReplicaState local, ReplicatedFile replicatedFile, ReplyCallback replyHandler,
      ExecutionContext ectx) {

    // Throws IllegalStateException unless the local replica is primary.
    Preconditions.checkState(local.getRole() == ReplicaRole.PRIMARY);
    if (replicatedFile.getBackupLocations() == null) {
      replyHandler.replyError(ReplicaState.NO_REPLICA_SET, ectx);
      return;
    }

    try {
      ReplicaStorage persistence = local.getStorage();
      // If the lock store cannot be attached, the reply fails and no locks are submitted;
      // RETRY_OTHER_IMMEDIATELY is also reported to the context with -1 in place of a replica set
      // version.
      lockManager.attachStore(persistence.getLockStore());
    } catch (ErrorResponseException e) {
      if (e.getErrorType() == ErrorType.RETRY_OTHER_IMMEDIATELY) {
        context.handleReplicationError(replicatedFile, -1, e.getErrorResponse(), local, ectx);
      }
      replyHandler.replyError(e.getErrorResponse(), ectx);
      return;
    }

    // The callback is installed before submitLocks, so it is in place whenever the lock manager
    // reports the outcome, which then drives replication to the backups.
    lockManager.setCallback(
        new LockRequestCallback(this, replicatedFile, replyHandler,
            lockManager, local));

    FileLockState fileLockState = replicatedFile.getLockState();
    fileLockState.submitLocks(lockManager, ectx);
  }

  /**
   * Returns true after failing replyHandler with the role error, so callers must stop; false means
   * the role fits. With ANY, only assertions check that the role is primary or backup.
   */
  protected boolean rejectIfWrongRole(ReplicatedFile replicatedFile, ReplicaState local,
      ReplicaRoleFilter filter, Callback replyHandler) {
    ErrorResponse response;
    if (filter == ReplicaRoleFilter.PRIMARY) {
      response = primaryRedirectError(replicatedFile, local);
    } else if (filter == ReplicaRoleFilter.BACKUP) {
      response = backupRejectError(local);
    } else {
      assert filter == ReplicaRoleFilter.ANY;
      assert local.getRole() == ReplicaRole.PRIMARY
          || local.getRole() == ReplicaRole.BACKUP;
      response = null;
    }
    if (response == null) {
      return false;
    }
    replyHandler.failure(response);
    return true;
  }

  protected ErrorResponse primaryRedirectError(ReplicatedFile replicatedFile,
      ReplicaState local) {
    if (local.getRole() == ReplicaRole.PRIMARY) {
      /*
       * Local replica is primary.
       */
      return null;
    }

    if (local.getRole() == ReplicaRole.BACKUP) {
      /*
       * Local replica is backup: primary must be elsewhere.
       */
      ReplicaLocation currentPrimary = replicatedFile.getPrimary();
      // A primary recorded on the file is preferred; only when it is absent does the context
      // search for one.
      if (currentPrimary == null) {
        currentPrimary = context.findPrimary(replicatedFile);
      }

      if (currentPrimary == null) {
        if (Logging.isDebug()) {
          Logging.logMessage(Logging.LEVEL_DEBUG, replicatedFile, "redirect failed, primary unknown (f:%s)",
              replicatedFile.getFileId());
        }
        return backupRedirectError;
      }

      // A backup that still owns the lease is an inconsistent state, and it ends in
      // IllegalStateException rather than a redirect.
      if (replicatedFile.isLeaseOwner()) {
        /*
         * Local replica is in lease owner state.
         */
        Logging.logMessage(Logging.LEVEL_ERROR, replicatedFile,
            "Invalid state: Lease owner but not primary " +
                "(f:%s d:%s state:%s)", replicatedFile.getFileId(), replicatedFile.getDeviceId(),
            replicatedFile.toString());
        throw new IllegalStateException("Invalid lease state");
      }

      if (Logging.isDebug()) {
        Logging.logMessage(Logging.LEVEL_DEBUG, replicatedFile, "(d:%s) redirect (f:%s primary:%s)",
            replicatedFile.getDeviceId(), replicatedFile.getFileId(), currentPrimary);
      }
      return Checks.redirectTo(currentPrimary.getAddress());

    } else if (local.getRole() == ReplicaRole.FAILED) {
      assert local instanceof FailedReplicaState;
      return local.getError();
    } else {
      // Any other role, WAIT_FOR_LEASE for example, throws IllegalStateException to the caller.
      throw new IllegalStateException("Illegal state for primary operation: "
          + local.getRole());
    }
  }

  /**
   * Null means the local replica is backup and may proceed. A primary gets the shared
   * primaryRejectError, a failed replica gets its stored error, and any other role throws
   * IllegalStateException.
   */
  protected static ErrorResponse backupRejectError(ReplicaState local) {

    if (local.getRole() == ReplicaRole.BACKUP) {
      return null;
    }

    if (local.getRole() == ReplicaRole.PRIMARY) {
      return primaryRejectError;
    }

    if (local.getRole() == ReplicaRole.FAILED) {
      assert local instanceof FailedReplicaState;
      return local.getError();
    }

    throw new IllegalStateException("Illegal state for backup operation: "
        + local.getRole());
  }

  /**
   * Hands the operation to the file's queue and replies with the error if the queue rejects it.
   */
  private static void rejectOnQueueOverflow(ReplicatedFile replicatedFile,
      ReplicationOperation operation) {
    // enqueue returns null when the operation was accepted; a non-null error means the queue
    // refused it.
    ErrorResponse rejectError = replicatedFile.enqueue(operation);
    if (rejectError != null) {
      queueFullMetric.increment();
      ReplicaRole replicaRole = replicatedFile.getReplicaState().getRole();
      Logging.logMessage(
          Logging.LEVEL_WARN, operation,
          "Replicated operation rejected due to operations queue overflow "
              + "(f:%s, state:%s, #q:%d l:%s b:%d)",
          replicatedFile.getFileId(), replicaRole, replicatedFile.getQueueLength(),
          replicatedFile.getLease(),
          replicatedFile.getBytesReceived() + replicatedFile.getBytesSent());
      /*
       * Record problematic cases.
       */
      Long enqueuedAt = replicatedFile.getEnqueueTime();
      // The stuck-lease metric needs a known enqueue time. For example, a time 3 seconds before
      // now with the role WAIT_FOR_LEASE gives 3e9 ns, which is above the 2e9 ns default
      // threshold, so it is counted.
      if (enqueuedAt != null) {
        long durationInQueue = System.nanoTime() - enqueuedAt;
        if (replicaRole == ReplicaRole.WAIT_FOR_LEASE
            && durationInQueue > leaseWarningThreshold.getInNanos()) {
          stuckWaitMetric.increment();
        }
      }
      // The rejected operation is answered here, and enqueueOperation does not reply to it again.
      operation.getCallback().failure(rejectError);
    }
  }
}
