package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A response handler that ignores all results and errors.
 */
class NoOpResponseHandler extends ResponseHandler {
    @Override
    public void deliver(Object result, OperationContext ctx) {
        // ignore result, we don't need it!
    }

    /**
     * Errors are dropped silently, so a caller using this handler never learns that an operation
     * failed.
     */
    @Override
    public void deliverError(
            RPC$RPCHeader$ErrorResponse error,
            OperationContext ctx) {
    }

    @Override
    public void onFailure(QuorumError errors, OperationContext ctx) {
        // ignore it
    }
}
