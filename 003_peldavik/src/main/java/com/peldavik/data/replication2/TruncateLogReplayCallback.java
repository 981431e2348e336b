package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Answers the backup's pending write once the loaded truncate log was replayed and the write
 * applied; the write lock is released first.
 */
class TruncateLogReplayCallback extends ResponseHandler {
    final TruncateLogCallback owner;

    TruncateLogReplayCallback(TruncateLogCallback owner) {
        this.owner = owner;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        owner.owner.backup.closed = false;
        owner.owner.writeLock.release();
        owner.owner.callback.send(result, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        owner.owner.backup.closed = false;
        owner.owner.writeLock.release();
        owner.owner.callback.sendError(error, ctx);
    }
}
