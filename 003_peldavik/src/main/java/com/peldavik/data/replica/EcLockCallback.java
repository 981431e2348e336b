package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Outcome of an EC replication step: passed to the caller; a
 * failed quorum is first handed to the replication stage, which decides the error the caller gets.
 */
class EcLockCallback extends DelegatingCallback {
    final EcReplicationHandler owner;
    final CapabilityRequest file;
    final SetLockState lockState;
    final ReplicaConnection connection;
    final long replicaSetVersion;

    EcLockCallback(EcReplicationHandler owner, ResultHandler callback, CapabilityRequest file, SetLockState lockState, ReplicaConnection connection, long replicaSetVersion) {
        super(callback);
        this.owner = owner;
        this.file = file;
        this.lockState = lockState;
        this.connection = connection;
        this.replicaSetVersion = replicaSetVersion;
    }

    @Override
    public void onError(QuorumError error, OperationContext ctx) {
        deliverError(owner.stage.handleOperationError(file, replicaSetVersion, error, connection, ctx), ctx);
    }
}
