/*
 * Forwards each response to the callback's succeed and each error to its fail, ignoring the
 * operation context and doing no cleanup afterwards.
 */
package com.peldavik.data;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Write results to the provided callback.
 */
class DirectResponseHandler extends ResponseHandler {
    DirectResponseHandler(final ResultHandler callback) {
        this.callback = callback;
    }

    @Override
    public void deliver(Object response, OperationContext opId) {
        this.callback.succeed(response);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse err, OperationContext opId) {
        this.callback.fail(err);
    }

    final ResultHandler callback;
}
