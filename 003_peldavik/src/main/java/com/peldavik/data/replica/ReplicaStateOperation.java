package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;

/** Queued form of pushReplicaState. */
class ReplicaStateOperation extends PrimaryOperation {
    final ReplicationHandler owner2;
    final STORAGESERVICEREPLICATION$ReplicaState state;

    ReplicaStateOperation(ReplicationHandler owner, CapabilityRequest file, ResultHandler callback, STORAGESERVICEREPLICATION$ReplicaState state) {
        super(owner, file, callback);
        this.owner2 = owner;
        this.state = state;
    }

    @Override
    void executeLocally() {
        owner2.pushReplicaState(file, state, getCallback(), getContext());
    }
}
