package com.peldavik.db.log.execution;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A unit of work of one database. Submitted to the database's {@link SerialExecutor}, it runs
 * {@link #execute()}; if it cannot run or fails, it gets {@link #onFailure}. As a response
 * callback it receives the response or error of a request.
 */
public abstract class ResponseCallback<T> {
    private final SerialExecutor executor;

    protected ResponseCallback() {
        this(null);
    }

    protected ResponseCallback(SerialExecutor executor) {
        this.executor = executor;
    }

    /** The executor the callback runs on, or null. */
    public SerialExecutor getExecutor() {
        return executor;
    }

    /** The work, run on the executor. */
    public void execute() {
    }

    /** True if no other task of the database may run at the same time. */
    public boolean isExclusive() {
        return false;
    }

    public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    }

    /** Fails the request with its context; the error goes to {@link #handleErrorResponse}. */
    public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse, OperationContext context) {
        handleErrorResponse(errorResponse, context);
    }

    public void handleResponse(T response, OperationContext context) {
    }

    public void handleErrorResponse(RPC$RPCHeader$ErrorResponse errorResponse, OperationContext context) {
        onFailure(errorResponse);
    }
}
