/*
 * Relays a quorum step's outcome to the ExecutionHandler execution: a result goes to onSuccess, an
 * RPC error to onFailure, and a failed quorum also to onFailure after it is reduced to its error
 * response.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to execution; a failed
 * quorum is answered with its representative error.
 */
class WriteCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final ExecutionHandler execution;
    final FileLocation location;
    final long longValue;

    WriteCallback(PrimaryReplicaHandler owner, ExecutionHandler execution, FileLocation location, long longValue) {
        this.owner = owner;
        this.execution = execution;
        this.location = location;
        this.longValue = longValue;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        // The result goes on unchanged and uncast.
        execution.onSuccess(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        execution.onFailure(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        // Reusing deliverError means both failure paths reach execution.onFailure with the same
        // argument type.
        deliverError(error.getErrorResponse(), ctx);
    }
}
