package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives the outcome of an operation on a quorum of replicas: its result, a plain error, or the
 * errors of the replicas that made the quorum fail.
 */
public abstract class QuorumResponseHandler<T> extends ReplicationCallback<T> {
    private static final QuorumResponseHandler noOpHandler = new QuorumResponseHandler() {
        @Override
        public void deliver(Object response, OperationContext opId) {
        }

        @Override
        public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext opId) {
        }

        @Override
        public void onFailure(QuorumError errors, OperationContext ctx) {
        }
    };

    /** A handler that ignores every outcome. */
    public static QuorumResponseHandler getNoOpHandler() {
        return noOpHandler;
    }

    /** The quorum failed; by default it is answered with its final error. */
    @Override
    public void onFailure(QuorumError errors, OperationContext ctx) {
        sendError((RPC$RPCHeader$ErrorResponse) errors.getFinalError(), ctx);
    }
}
