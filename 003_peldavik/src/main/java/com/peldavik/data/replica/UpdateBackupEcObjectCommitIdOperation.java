/*
 * Queues an updateBackupEcObjectCommitId call as a backup operation, so BackupOperation.run fails
 * it if the replica is FAILED or the file has no replica set. Otherwise executeLocally passes the
 * object id, the major, minor, ledger and index values and the shard unchanged to the owning EC
 * handler.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Queued form of updateBackupEcObjectCommitId. */
class UpdateBackupEcObjectCommitIdOperation extends BackupOperation {
    final EcReplicationHandler handler;
    final long objectId;
    final long majorId;
    final long minorId;
    final long ledgerId;
    final long index;
    final int ecShard;

    UpdateBackupEcObjectCommitIdOperation(EcReplicationHandler owner, CapabilityRequest file, ResultHandler callback, long objectId, long majorId, long minorId, long ledgerId, long index, int ecShard) {
        super(owner, file, callback);
        this.handler = owner;
        this.objectId = objectId;
        this.majorId = majorId;
        this.minorId = minorId;
        this.ledgerId = ledgerId;
        this.index = index;
        this.ecShard = ecShard;
    }

    @Override
    void executeLocally() {
        handler.updateBackupEcObjectCommitId(file, objectId, majorId, minorId, ledgerId, index, ecShard, getCallback(), getContext());
    }
}
