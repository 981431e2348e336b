package com.peldavik.data.replication2;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to next; a failed
 * quorum is answered with its representative error.
 */
class LoadObjectCallback extends QuorumResponseHandler {
    final BackupOperation owner;
    final com.peldavik.data.ResponseHandler next;
    final CapabilityRequest file;
    final long longValue;
    final long longValue2;

    LoadObjectCallback(BackupOperation owner, com.peldavik.data.ResponseHandler next, CapabilityRequest file, long longValue, long longValue2) {
        this.owner = owner;
        this.next = next;
        this.file = file;
        this.longValue = longValue;
        this.longValue2 = longValue2;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        next.send(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        next.sendError(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.keySet(), ctx);
    }
}
