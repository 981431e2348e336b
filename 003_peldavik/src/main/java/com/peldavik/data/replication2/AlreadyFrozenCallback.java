package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to execution; a failed
 * quorum is answered with its representative error.
 */
class AlreadyFrozenCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final ExecutionHandler execution;

    AlreadyFrozenCallback(PrimaryReplicaHandler owner, ExecutionHandler execution) {
        this.owner = owner;
        this.execution = execution;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        execution.onSuccess(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        execution.onFailure(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
