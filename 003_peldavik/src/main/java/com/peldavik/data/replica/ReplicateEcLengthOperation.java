/*
 * Defers a replicateEcLength call for one object until the file's queue runs it as a primary
 * operation. It is then replayed on the owning EC handler with the queue's callback and context.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Queued form of replicateEcLength. */
class ReplicateEcLengthOperation extends PrimaryOperation {
    final EcReplicationHandler handler;
    final long objectId;

    ReplicateEcLengthOperation(EcReplicationHandler owner, CapabilityRequest file, ResultHandler callback, long objectId) {
        super(owner, file, callback);
        this.handler = owner;
        this.objectId = objectId;
    }

    @Override
    void executeLocally() {
        handler.replicateEcLength(file, objectId, getCallback(), getContext());
    }
}
