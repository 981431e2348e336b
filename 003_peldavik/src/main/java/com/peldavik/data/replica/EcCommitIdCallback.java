package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Outcome of an EC replication step: passed to the caller, closing the file location; a
 * failed quorum is first handed to the replication stage, which decides the error the caller gets.
 */
class EcCommitIdCallback extends DelegatingCallback {
    final EcReplicationHandler owner;
    final CapabilityRequest file;
    final long replicaSetVersion;
    final ReplicaConnection connection;

    EcCommitIdCallback(EcReplicationHandler owner, FileLocation location, ResultHandler callback, CapabilityRequest file, long replicaSetVersion, ReplicaConnection connection) {
        super(location, callback);
        this.owner = owner;
        this.file = file;
        this.replicaSetVersion = replicaSetVersion;
        this.connection = connection;
    }

    @Override
    public void onError(QuorumError error, OperationContext ctx) {
        deliverError(owner.stage.handleOperationError(file, replicaSetVersion, error, connection, ctx), ctx);
    }
}
