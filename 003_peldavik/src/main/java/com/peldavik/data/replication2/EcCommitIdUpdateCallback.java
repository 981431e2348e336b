package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Answers the pending EC commit id update once the commit ids were updated after the log replay. */
class EcCommitIdUpdateCallback extends ResponseHandler {
    final EcTruncateLogCallback owner;

    EcCommitIdUpdateCallback(EcTruncateLogCallback owner) {
        this.owner = owner;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        owner.owner.backup.closed = false;
        owner.owner.callback.send(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        owner.owner.backup.closed = false;
        owner.owner.callback.sendError(error, ctx);
    }
}
