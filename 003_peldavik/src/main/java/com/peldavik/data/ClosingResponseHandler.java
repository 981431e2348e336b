/*
 * Passes a response or an error to a result callback and then closes a file location, on both the
 * success path and the error path.
 */
package com.peldavik.data;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Closes a resource when the response is delivered.
 */
class ClosingResponseHandler extends ResponseHandler {

    ClosingResponseHandler(final ResultHandler callback, final FileLocation resource) {
        this.callback = callback;
        this.resource = resource;
    }

    @Override
    public void deliver(Object response, OperationContext opId) {
        try {
            // The finally block closes the resource even if the callback throws, and the exception
            // still propagates after the close.
            this.callback.succeed(response);
        } finally {
            this.resource.close();
        }
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse err, OperationContext opId) {
        try {
            this.callback.fail(err);
        } finally {
            this.resource.close();
        }
    }

    final ResultHandler callback;
    final FileLocation resource;
}
