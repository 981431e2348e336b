package com.peldavik.data.ec;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collection;

/**
 * Collects the acknowledgements of a request sent to several peers: the handler gets the first
 * error, or success once every peer has acknowledged.
 */
class ReplicaAckCollector extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    private final QuorumReplicator owner;
    private final ResponseHandler ackHandler;
    private int pending;
    private boolean done;

    ReplicaAckCollector(QuorumReplicator owner, ResponseHandler ackHandler, Collection replicaIds) {
        this.owner = owner;
        this.ackHandler = ackHandler;
        this.pending = replicaIds.size();
    }

    @Override
    public synchronized void onSuccess(Object result) {
        if (!done && --pending == 0) {
            done = true;
            ackHandler.send(result, OperationContext.empty());
        }
    }

    @Override
    public synchronized void onFailure(RPC$RPCHeader$ErrorResponse error) {
        if (!done) {
            done = true;
            ackHandler.sendError(error, OperationContext.empty());
        }
    }
}
