package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Receives the outcome of an operation a replica role carried out. */
public abstract class ExecutionHandler<T> extends QuorumResponseHandler<T> {
    /** The operation succeeded: the result goes to {@link #deliver}, as with send. */
    @Override
    public void onSuccess(T result, OperationContext ctx) {
        deliver(result, ctx);
    }

    public void onFailure(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        sendError(error, ctx);
    }
}
