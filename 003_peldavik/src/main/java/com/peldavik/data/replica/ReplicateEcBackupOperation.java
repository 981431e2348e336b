/*
 * Carries a replicateEcBackup request through the file's queue as a backup operation, so it runs
 * only after BackupOperation.run has found no replica error. executeLocally then forwards the
 * object id, the two update flags and the shard index unchanged to the owning EC handler.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Queued form of replicateEcBackup. */
class ReplicateEcBackupOperation extends BackupOperation {
    final EcReplicationHandler handler;
    final long objectId;
    final boolean updateCommit;
    final boolean updateLength;
    final int ecShard;

    ReplicateEcBackupOperation(EcReplicationHandler owner, CapabilityRequest file, ResultHandler callback, long objectId, boolean updateCommit, boolean updateLength, int ecShard) {
        super(owner, file, callback);
        this.handler = owner;
        this.objectId = objectId;
        this.updateCommit = updateCommit;
        this.updateLength = updateLength;
        this.ecShard = ecShard;
    }

    @Override
    void executeLocally() {
        handler.replicateEcBackup(file, objectId, updateCommit, updateLength, ecShard, getCallback(), getContext());
    }
}
