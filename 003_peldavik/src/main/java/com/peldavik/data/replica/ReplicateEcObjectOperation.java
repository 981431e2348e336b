/*
 * Defers a replicateEcObject call on the file's queue as a primary operation. The constructor
 * captures every argument, including the object list and the lock state, and executeLocally
 * replays them in the same order on the owning EC handler.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.foundation.concurrent.ResultHandler;

import java.util.List;

/** Queued form of replicateEcObject. */
class ReplicateEcObjectOperation extends PrimaryOperation {
    final EcReplicationHandler handler;
    final long fromObject;
    final boolean useCommitIds;
    final boolean hardWrite;
    /**
     * Stored by reference, so any change the caller makes to the list before the queue runs the
     * operation is seen by the replay.
     */
    final List objects;
    final long maxObjectId;
    final SetLockState lockState;

    ReplicateEcObjectOperation(EcReplicationHandler owner, CapabilityRequest file, ResultHandler callback, long fromObject, boolean useCommitIds, boolean hardWrite, List objects, long maxObjectId, SetLockState lockState) {
        super(owner, file, callback);
        this.handler = owner;
        this.fromObject = fromObject;
        this.useCommitIds = useCommitIds;
        this.hardWrite = hardWrite;
        this.objects = objects;
        this.maxObjectId = maxObjectId;
        this.lockState = lockState;
    }

    @Override
    void executeLocally() {
        handler.replicateEcObject(file, fromObject, useCommitIds, hardWrite, objects, maxObjectId, lockState, getCallback(), getContext());
    }
}
