/*
 * Relays a quorum step's outcome to the ResponseHandler next, so next sees only two kinds of
 * outcome: a result through send, or an RPC error through sendError.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of the step on to next; a failed
 * quorum is answered with its representative error.
 */
class UpdateCommitIdCallback extends QuorumResponseHandler {
    final BackupOperation owner;
    final CapabilityRequest file;
    final com.peldavik.data.ResponseHandler next;
    final long objectNumber;
    final long objectVersion;

    /**
     * Only stores its arguments; the outcome methods read just next.
     */
    UpdateCommitIdCallback(BackupOperation owner, CapabilityRequest file, com.peldavik.data.ResponseHandler next, long objectNumber, long objectVersion) {
        this.owner = owner;
        this.file = file;
        this.next = next;
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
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
        // Going through deliverError keeps a single error path, so a change to how errors reach
        // next also covers failed quorums.
        deliverError(error.getErrorResponse(), ctx);
    }
}
