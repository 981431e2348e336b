package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to next; a failed
 * quorum is answered with its representative error.
 */
class UpdateEcCallback extends QuorumResponseHandler {
    final BackupOperation owner;
    final FileLocation location;
    final com.peldavik.data.ResponseHandler next;
    final long longValue;
    final long longValue2;
    final long longValue3;
    final long longValue4;
    final long longValue5;

    UpdateEcCallback(BackupOperation owner, FileLocation location, com.peldavik.data.ResponseHandler next, long longValue, long longValue2, long longValue3, long longValue4, long longValue5) {
        this.owner = owner;
        this.location = location;
        this.next = next;
        this.longValue = longValue;
        this.longValue2 = longValue2;
        this.longValue3 = longValue3;
        this.longValue4 = longValue4;
        this.longValue5 = longValue5;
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
        deliverError(error.getErrorResponse(), ctx);
    }
}
