/*
 * Adapts a ResponseHandler to the ResultHandler callback interface by fixing one operation context
 * at construction, which is used for every result and error.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Forwards results to a response handler with a fixed operation context.
 */
class BoundResponseHandler extends ResultHandler {

    BoundResponseHandler(final ResponseHandler h, final OperationContext opId) {
        this.responseHandler = h;
        this.opId = opId;
    }

    @Override
    public void handleResult(Object result) {
        this.responseHandler.send(result, this.opId);
    }

    public void sendError(RPC$RPCHeader$ErrorResponse err) {
        this.responseHandler.sendError(err, this.opId);
    }

    @Override
    public void handleError(Object err) {
        // Every error passed here must be an RPC error response; any other object raises
        // ClassCastException.
        sendError((RPC$RPCHeader$ErrorResponse) err);
    }

    final ResponseHandler responseHandler;
    final OperationContext opId;
}
