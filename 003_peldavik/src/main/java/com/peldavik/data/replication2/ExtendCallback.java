package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to execution; a failed
 * quorum is answered with its representative error.
 */
class ExtendCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final FileLocation location;
    final ExecutionHandler execution;
    final long longValue;
    final long longValue2;
    final long longValue3;
    final long longValue4;
    final long longValue5;
    final boolean booleanValue;
    final EcOptions ecOptions;

    ExtendCallback(PrimaryReplicaHandler owner, FileLocation location, ExecutionHandler execution, long longValue, long longValue2, long longValue3, long longValue4, long longValue5, boolean booleanValue, EcOptions ecOptions) {
        this.owner = owner;
        this.location = location;
        this.execution = execution;
        this.longValue = longValue;
        this.longValue2 = longValue2;
        this.longValue3 = longValue3;
        this.longValue4 = longValue4;
        this.longValue5 = longValue5;
        this.booleanValue = booleanValue;
        this.ecOptions = ecOptions;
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
