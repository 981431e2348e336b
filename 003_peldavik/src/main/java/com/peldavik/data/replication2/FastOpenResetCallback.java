/*
 * Ends a fast-open reset step without any reaction. deliver and deliverError have empty bodies,
 * and onFailure only calls deliverError. Results, plain errors and failed quorums are therefore
 * all dropped, and no further handler runs.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to nobody; a failed
 * quorum is answered with its representative error.
 */
class FastOpenResetCallback extends QuorumResponseHandler {
    final ReplicationStage owner;
    final CapabilityRequest file;
    final ReplicaConnection replicaConnection;
    final long replicaSetVersion;

    FastOpenResetCallback(ReplicationStage owner, CapabilityRequest file, ReplicaConnection replicaConnection, long replicaSetVersion) {
        this.owner = owner;
        this.file = file;
        this.replicaConnection = replicaConnection;
        this.replicaSetVersion = replicaSetVersion;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        // Narrowing to getErrorResponse has no visible effect, because the error then reaches the
        // empty deliverError.
        deliverError(error.getErrorResponse(), ctx);
    }
}
