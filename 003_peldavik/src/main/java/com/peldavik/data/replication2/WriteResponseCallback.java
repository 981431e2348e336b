/*
 * Adapts a write's outcome for a caller that only needs success or failure. The write response is
 * dropped and callback receives null, while errors are passed on unchanged.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Forwards the outcome of a write to the callback, dropping the write response.
 */
class WriteResponseCallback extends ResponseHandler {

    final ResponseHandler callback;
    final BackupOperation owner;
    
    
    WriteResponseCallback(BackupOperation owner, ResponseHandler callback) {
        this.owner = owner;
        this.callback = callback;
    }
    
    public void onWriteResponse(GlobalTypes$OSDWriteResponse response, OperationContext ctx) {
        // The response is not forwarded; a null value signals that the write completed.
        callback.send(null, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        callback.sendError(message, ctx);
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        onWriteResponse((GlobalTypes$OSDWriteResponse) value, ctx);
    }
}
