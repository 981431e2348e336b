/*
 * Relays the outcome of a backup repair step to next. A result becomes next.send and a plain error
 * next.sendError. A failed quorum is first reduced to the error QuorumError.getErrorResponse
 * gives.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to next; a failed
 * quorum is answered with its representative error.
 */
class BackupRepairCallback extends QuorumResponseHandler {
    final BackupOperation owner;
    final LatencyTimer timer;
    final com.peldavik.data.ResponseHandler next;
    final FileLocation location;
    final BlockWriteData writeData;

    BackupRepairCallback(BackupOperation owner, LatencyTimer timer, com.peldavik.data.ResponseHandler next, FileLocation location, BlockWriteData writeData) {
        this.owner = owner;
        this.timer = timer;
        this.next = next;
        this.location = location;
        this.writeData = writeData;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        // Nothing is checked or transformed; next gets exactly the result object and context this
        // callback received.
        next.send(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        next.sendError(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        // Routing through deliverError rather than calling next directly keeps one error path, so
        // a subclass overriding deliverError also sees quorum failures.
        deliverError(error.getErrorResponse(), ctx);
    }
}
