/*
 * Adapts a ResponseCallback for FileSizeState to a ResponseHandler: a response is forwarded as its
 * sizeResponse field alone, and an error response is passed on unchanged through sendError.
 */
package com.peldavik.data.replication2;

import com.peldavik.db.log.execution.ResponseCallback;
import com.peldavik.data.ondisk.FileSizeState;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ReplicaResponseHandler extends ResponseCallback<FileSizeState> {
    final ResponseHandler handler;
    final PrimaryReplicaHandler owner;

    ReplicaResponseHandler(PrimaryReplicaHandler owner, ResponseHandler handler) {
        this.owner = owner;
        this.handler = handler;
    }

    @Override
    public void handleResponse(FileSizeState response, OperationContext context) {
        // Every field of FileSizeState other than sizeResponse is dropped here.
        handler.send(response.sizeResponse, context);
    }

    @Override
    public void handleErrorResponse(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        handler.sendError(error, context);
    }
}
