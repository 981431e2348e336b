/*
 * Queues a pushReplicaState call as a primary operation of the file. When the queue runs it,
 * executeLocally passes the stored replica state and the operation's callback and context back to
 * the owning handler.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;

/** Queued form of pushReplicaState. */
class ReplicaStateOperation extends PrimaryOperation {
    final ReplicationHandler handler;
    final STORAGESERVICEREPLICATION$ReplicaState state;

    ReplicaStateOperation(ReplicationHandler owner, CapabilityRequest file, ResultHandler callback, STORAGESERVICEREPLICATION$ReplicaState state) {
        super(owner, file, callback);
        this.handler = owner;
        this.state = state;
    }

    @Override
    void executeLocally() {
        handler.pushReplicaState(file, state, getCallback(), getContext());
    }
}
