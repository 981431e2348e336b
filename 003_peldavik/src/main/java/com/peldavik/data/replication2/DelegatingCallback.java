package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Passes the outcome of a replicated operation on to a delegate; a failed quorum reaches the
 * delegate as its representative error. A location handed in is closed with the outcome.
 */
public class DelegatingCallback extends ExecutionHandler {
    private final ResponseHandler delegate;
    private final FileLocation location;

    public DelegatingCallback(ResponseHandler delegate) {
        this.delegate = delegate;
        this.location = null;
    }

    public DelegatingCallback(ResultHandler delegate) {
        this(ResponseHandler.fromCallback(delegate));
    }

    public DelegatingCallback(FileLocation location, ResultHandler delegate) {
        this.delegate = ResponseHandler.fromCallback(delegate);
        this.location = location;
    }

    public ResponseHandler getDelegate() {
        return delegate;
    }

    private void closeLocation() {
        if (location != null) {
            location.close();
        }
    }

    @Override
    public void deliver(Object response, OperationContext ctx) {
        try {
            delegate.send(response, ctx);
        } finally {
            closeLocation();
        }
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        try {
            delegate.sendError(error, ctx);
        } finally {
            closeLocation();
        }
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        onError(error, ctx);
    }

    /** A failed quorum; by default the delegate gets the representative error. */
    public void onError(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
