/*
 * Hands a quorum step's outcome to the next response handler: a result goes to send and an error
 * to sendError. A quorum failure is first reduced to its error response, so it reaches next the
 * same way as a direct error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;

/**
 * Passes the outcome of the step on to next; a failed
 * quorum is answered with its representative error.
 */
class ReplicaStateCallback extends QuorumResponseHandler {
    final BackupOperation owner;
    final FileLocation location;
    final com.peldavik.data.ResponseHandler next;
    final long replicaSetVersion;
    final STORAGESERVICEREPLICATION$ReplicaState state;

    ReplicaStateCallback(BackupOperation owner, FileLocation location, com.peldavik.data.ResponseHandler next, long replicaSetVersion, STORAGESERVICEREPLICATION$ReplicaState state) {
        this.owner = owner;
        this.location = location;
        this.next = next;
        this.replicaSetVersion = replicaSetVersion;
        this.state = state;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        // The result goes on as a plain Object, with no cast or check here.
        next.send(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        next.sendError(error, ctx);
    }

    /**
     * Routed through deliverError, so changing deliverError changes how quorum failures are
     * reported too.
     */
    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
