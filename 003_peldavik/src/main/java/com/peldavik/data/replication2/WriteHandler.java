package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;

/** Callback that receives the {@link ErrorResponseMap} of a finished operation. */
public abstract class WriteHandler extends ResponseHandler {
    /**
     * One shared instance; it keeps no state.
     */
    private static final WriteHandler NO_OP = new NoOpWriteHandler();

    /**
     * Final, so every completion goes through onResult with the same map and context.
     */
    public final void complete(ErrorResponseMap errors, OperationContext ctx) {
        onResult(errors, ctx);
    }

    /**
     * Called with the errors of the operation.
     *
     * @param errors The errors that occurred, if any
     * @param ctx The operation context
     */
    public abstract void onResult(ErrorResponseMap errors, OperationContext ctx);

    /**
     * Returns the same instance on every call.
     */
    public static WriteHandler getNoOp() {
        return NO_OP;
    }

}
