/*
 * A WriteHandler that discards results, errors and delivered values alike, usable where a handler
 * is required but no reaction is wanted.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class NoOpWriteHandler extends WriteHandler {
    @Override
    public void onResult(ErrorResponseMap errors, OperationContext ctx) {
        // nothing to do
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        // ignore
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        // ignore
    }
}
