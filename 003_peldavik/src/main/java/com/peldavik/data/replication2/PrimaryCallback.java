/*
 * Routes the primary's local response into its QuorumOperation, recording success or error under
 * the operation's configured target. Reporting under that key is what lets the quorum see the
 * primary's acknowledgement or local error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class PrimaryCallback extends ResponseHandler {
    final QuorumOperation operation;

    PrimaryCallback(QuorumOperation operation) {
        this.operation = operation;
    }

    @Override
    public void deliver(Object msg, OperationContext ctx) {
        operation.onSuccess(operation.config.target, msg, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse errResp,
            OperationContext ctx) {
        operation.onError(operation.config.target, errResp, ctx);
    }
}
