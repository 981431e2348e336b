package com.peldavik.data.replication;

import com.peldavik.common.location.ReplicaLocation;
import com.peldavik.data.ReplyCallback;
import com.peldavik.data.files.FileOpenHandle;
import com.peldavik.foundation.async.Callback;
import com.peldavik.foundation.async.ExecutionContext;
import com.peldavik.proto.RPC.RPCHeader.ErrorResponse;

/**
 * Tracks the outcome of the local primary and of the backups of a
 * replicated operation.
 */
class ReplicaWriteGroup {
    /**
     * callback for primary, called when state for primary is established
     *
     */
    final ReplyCallback primaryCallback;
    /**
     * aggregates responses from all backups; calls downstream when
     * consistency is reached
     */
    final Callback      backupCallback;

    private final ReplicationCallbackAdapter  completion;
    private final int               replicaCount;
    /**
     * min number of replies required from backups
     */
    private final int               quorumSize;
    /**
     * failures from primary and backups are recorded in an instance of this.
     */
    volatile ReplicationFailure              state;
    boolean                   localDone;
    boolean                   quorumReached;

    /**
     *
     * @param name
     * for logging
     * @param backupCount
     * total number of replicas (minus local)
     * @param quorumSize
     * min number of replies required from backups
     * @param closeHandle
     * closed once all replicas are done
     */
    ReplicaWriteGroup(final String name, final int backupCount,
            final int quorumSize, final FileOpenHandle closeHandle,
            final ReplicationCallbackAdapter completion) {
        assert (quorumSize >= 0);
        assert (backupCount >= quorumSize);

        this.completion = completion;
        this.replicaCount = backupCount;
        this.quorumSize = quorumSize;
        primaryCallback = new PrimaryStateCallback(this, name);
        backupCallback = new BackupCountingCallback(this, quorumSize,
                backupCount, closeHandle, name);
        // With no backups the counting callback never gets a reply, so this is the only place the
        // handle is closed.
        if (backupCount == 0) {
            closeHandle.close();
        }
        // No backup reply is needed. localDone is still false here, so the group finishes when the
        // primary reports.
        if (quorumSize == 0) {
            markQuorumReached();
        }
    }

    /**
     * @param key
     * used for reporting the result to the replication state
     * @return a unique callback for a certain backup
     */
    Callback newResultCallback(ReplicaLocation key) {
        assert (key != null);
        return new ReplicaResultCallback(this, key);
    }

    final synchronized void recordFailure(ReplicaLocation source,
           ErrorResponse error) {
        // Created on the first failure, so a null state means nothing has failed.
        if (state == null) {
            state = new ReplicationFailure(replicaCount);
        }

        // A null source stands for the local primary.
        if (source == null)
            state.recordLocalError(error);
        else
            state.recordError(source, error);
    }

    /**
     * @param context
     * the context of the caller that performed the operation
     */
    void markLocalDone(ExecutionContext context) {
        final boolean quorumDone;
        // The flag is set and the other one read under one lock. Whichever of markLocalDone and
        // markQuorumReached runs second calls finish, and only that one.
        synchronized (this) {
            localDone = true;
            quorumDone = quorumReached;
        }
        if (quorumDone)
            finish(context);
    }

    /**
     * called by {@link BackupCountingCallback}
     */
    void markQuorumReached() {
        final boolean localDown;
        synchronized (this) {
            quorumReached = true;
            localDown = localDone;
        }
        // Quorum is signalled from a backup reply, which has no caller context, so finish runs
        // with an empty one.
        if (localDown)
            finish(ExecutionContext.empty());
    }

    private void finish(ExecutionContext context) {
        // finish calls out to the completion, so it must run outside the group lock.
        assert (!Thread.holdsLock(this));

        if (state == null) {
            completion.reply(null, context);
        } else if (state.isLocalFailed()) {
            completion.replyFailure(state, context);
        } else {
            // For example, with 3 backups, a quorum of 2 and 1 failure, 3-1=2 >= 2 succeeds. A
            // second failure gives 1 and fails.
            if (replicaCount - state.getFailureCount() >= quorumSize) {
                completion.reply(null, context);
            } else {
                completion.replyFailure(state, context);
            }
        }
    }
}
