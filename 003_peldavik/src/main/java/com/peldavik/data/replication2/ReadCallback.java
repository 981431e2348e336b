/*
 * Relays the outcome of a read the primary issued to its sender: results and errors pass through
 * with the same context.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** The outcome of a read the primary made on the replicas goes to the reader. */
class ReadCallback extends QuorumResponseHandler<Object> {
    final PrimaryReplicaHandler owner;
    final com.peldavik.data.ResponseHandler sender;
    final FileLocation location;
    final long objectNumber;

    ReadCallback(PrimaryReplicaHandler owner, com.peldavik.data.ResponseHandler sender, FileLocation location,
            long objectNumber) {
        this.owner = owner;
        this.sender = sender;
        this.location = location;
        this.objectNumber = objectNumber;
    }

    @Override
    public void deliver(Object result, OperationContext context) {
        sender.send(result, context);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        // There is no onFailure override here, so a failed quorum takes the inherited path. It is
        // answered with the quorum's getFinalError through sendError, unlike the relay callbacks
        // that use getErrorResponse.
        sender.sendError(error, context);
    }
}
