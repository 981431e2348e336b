/*
 * Applies a changed replica list to a replicated file and then completes the task's result
 * handler. run returns without completing the handler if the device reports it cancelled.
 * Otherwise it pushes the new list to the transport and tries a state change when a backup is left
 * with no remote replicas. When this replica is primary and replicas were added, it hands the
 * added ones to the replica manager's resync, which receives the result handler. Every other path
 * succeeds with null.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;

class ReplicaSyncTask extends AbstractReplicaTask {
    final CapabilityRequest file;
    final List oldReplicas;
    final FileLocation lockHandle;
    final ReplicationStage owner;

    ReplicaSyncTask(
            ReplicationStage owner,
            String taskId,
            ResultHandler callback,
            CapabilityRequest file,
            List oldReplicas,
            FileLocation lockHandle) {
        super(taskId, callback);
        this.owner = owner;
        this.file = file;
        this.oldReplicas = oldReplicas;
        this.lockHandle = lockHandle;
    }

    @Override
    public void run() {
        if (owner.device.isCancelledBy(getResultHandler())) {
            return;
        }

        List replicas = file.getReplicas();
        // A null list means the local replica was deleted; this counts as success, and the
        // transport is not updated.
        if (replicas == null) {
            if (Logging.isDebug()) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this,
                        "Local replica was deleted (f:%s d:%s old:%s v:%d)",
                        file.getFileId(), file.getDevice(),
                        oldReplicas == null ? "n.a." : oldReplicas,
                        file.getReplicaSetVersion());
            }
            getResultHandler().succeed(null);
            return;
        }
        // The transport gets the new list before any state decision below, including when the list
        // is empty.
        owner.transport.updateReplicaList(file.getPrefixedFileId(), replicas);

        ReplicaConnection connection = file.getOperations();
        if (replicas.isEmpty() && connection.getState() == FileState.BACKUP) {
            try {
                // If tryChangeState returns false, control falls through to the generic path,
                // which ends in succeed(null) for an empty list.
                if (file.tryChangeState(FileState.BACKUP, StateChangeOptions.defaults())) {
                    if (Logging.isDebug()) {
                        Logging.logMessage(Logging.LEVEL_DEBUG,
                                this,
                                "remote replicas changed for replicated file (f:%s d:%s state:%s old:%s "
                                        + "new:[] v:%d)",
                                file.getFileId(), file.getDevice(), FileState.UNKNOWN,
                                oldReplicas == null ? "n.a." : oldReplicas,
                                file.getReplicaSetVersion());
                    }
                    getResultHandler().succeed(null);
                    return;
                }
            } catch (ErrorResponseException e) {
                // The exception is expected to be a concurrent close (RETRY_OTHER_IMMEDIATELY),
                // checked only when assertions are enabled; it is swallowed and the task still
                // succeeds.
                assert e.getErrorType()
                           == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY :
                        "Expected concurrent close error, but got " + e;
                getResultHandler().succeed(null);
                return;
            }
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG,
                    this,
                    "remote replicas changed for replicated file (f:%s d:%s "
                            + "state:%s old:%s new:%s v:%d)",
                    file.getFileId(), file.getDevice(), connection.getState(),
                    oldReplicas == null ? "n.a." : oldReplicas,
                    replicas, file.getReplicaSetVersion());
        }

        // Without a previous list nothing counts as added, so no resync starts. Example: old [a,
        // b] and new [b, c] give the added set {c}, and a PRIMARY file resyncs only c. The set
        // difference relies on equals of the list elements.
        if (!replicas.isEmpty() && oldReplicas != null) {
            Collection newReplicas = new HashSet(replicas);
            newReplicas.removeAll(oldReplicas);
            if (connection.getState() == FileState.PRIMARY && !newReplicas.isEmpty()) {
                owner.device.getReplicaManager().resync(
                        lockHandle,
                        connection,
                        newReplicas,
                        getResultHandler(),
                        newResultContext());
                return;
            }
        }
        getResultHandler().succeed(null);
    }
}
