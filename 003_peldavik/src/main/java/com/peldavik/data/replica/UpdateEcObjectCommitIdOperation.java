/*
 * Queues an updateEcObjectCommitId call as a primary operation. Unlike the backup variant it
 * carries no ledger, index or shard: it holds only the object id, the major and minor ids and the
 * useCommitId flag, which executeLocally passes to the owning EC handler.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Queued form of updateEcObjectCommitId. */
class UpdateEcObjectCommitIdOperation extends PrimaryOperation {
    final EcReplicationHandler handler;
    final long objectId;
    final long majorId;
    final long minorId;
    final boolean useCommitId;

    UpdateEcObjectCommitIdOperation(EcReplicationHandler owner, CapabilityRequest file, ResultHandler callback, long objectId, long majorId, long minorId, boolean useCommitId) {
        super(owner, file, callback);
        this.handler = owner;
        this.objectId = objectId;
        this.majorId = majorId;
        this.minorId = minorId;
        this.useCommitId = useCommitId;
    }

    @Override
    void executeLocally() {
        handler.updateEcObjectCommitId(file, objectId, majorId, minorId, useCommitId, getCallback(), getContext());
    }
}
