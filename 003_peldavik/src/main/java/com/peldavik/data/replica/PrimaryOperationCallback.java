/*
 * Continues a PrimaryOperation after its lock request. On success it enqueues the same operation
 * again under the response's context; because run cleared the lock request, the next run calls
 * executeLocally. On error the operation's callback fails and the operation never runs.
 */
package com.peldavik.data.replica;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class PrimaryOperationCallback extends ResponseHandler {

    final PrimaryOperation operation;

    PrimaryOperationCallback(PrimaryOperation operation) {
        this.operation = operation;
    }

    public void executeOperation(Void response, OperationContext context) {
        operation.owner.enqueue(operation.file, context, operation);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        operation.getCallback().fail(error);
    }

    @Override
    public void deliver(Object response, OperationContext context) {
        executeOperation((Void) response, context);
    }
}
