package com.peldavik.data;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

public abstract class ResponseHandler<T> {

    /**
     * send and sendError are final, so subclasses only change delivery, through deliver and
     * deliverError.
     */
    public final void send(T response, OperationContext opId) {
        deliver(response, opId);
    }

    public final void sendError(RPC$RPCHeader$ErrorResponse error, OperationContext opId) {
        deliverError(error, opId);
    }

    /**
     * Ties this handler to one operation context, so callback results are delivered with that
     * context.
     */
    public ResultHandler toCallback(OperationContext opId) {
        return new BoundResponseHandler(this, opId);
    }

    /** Same as {@link #sendError}. */
    public void fail(RPC$RPCHeader$ErrorResponse error, OperationContext opId) {
        sendError(error, opId);
    }

    /** Receives a result; by default it goes to {@link #onSuccess}. */
    public void deliver(T response, OperationContext opId) {
        onSuccess(response, opId);
    }

    /** The hook of handlers that take their result here rather than in deliver. */
    public void onSuccess(T response, OperationContext opId) {
        onWriteResponse(response, opId);
    }

    /** The hook of handlers of write-like operations, whose result is the new file size. */
    public void onWriteResponse(T response, OperationContext opId) {
    }

    public abstract void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext opId);

    public static ResponseHandler fromCallback(ResultHandler delegate) {
        return new DirectResponseHandler(delegate);
    }

    /**
     * The resource is closed after the callback has run, on success and on error alike.
     */
    public static ResponseHandler fromCallbackAndClose(FileLocation resource, ResultHandler delegate) {
        return new ClosingResponseHandler(delegate, resource);
    }
}
