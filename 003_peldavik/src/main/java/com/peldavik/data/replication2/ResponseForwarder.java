/*
 * Adapts a handler that produces a FileSizeState to one that expects only its size response, and
 * passes errors through unchanged.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.ondisk.FileSizeState;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ResponseForwarder extends ResponseHandler<FileSizeState> {
    final PrimaryReplicaHandler owner;
    final ResponseHandler next;

    ResponseForwarder(PrimaryReplicaHandler owner, ResponseHandler next) {
        this.owner = owner;
        this.next = next;
    }

    @Override
    public void deliver(FileSizeState result, OperationContext context) {
        forwardResult(result, context);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        next.sendError(error, context);
    }

    /**
     * Only the sizeResponse field of the result is sent to next; a null result would throw here
     * before anything is sent.
     */
    public void forwardResult(FileSizeState result, OperationContext context) {
        next.send(result.sizeResponse, context);
    }
}
