/*
 * Does the same relay as WriteAndTruncateCallback, but reads the file location, object number and
 * next handler from the ReplicatedWriteOp parent instead of holding its own copies. Success sends
 * the stored write response to the parent's next handler. RPC errors and quorum failures are
 * traced, logged at info level, and forwarded through sendError or handle.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class WriteAndTruncateResultCallback extends QuorumResponseHandler<Void> {
    /**
     * Set at construction and sent unchanged once replication succeeds.
     */
    final GlobalTypes$OSDWriteResponse response;
    final ReplicatedWriteOp parent;

    WriteAndTruncateResultCallback(ReplicatedWriteOp parent, GlobalTypes$OSDWriteResponse response) {
        this.parent = parent;
        this.response = response;
    }

    @Override
    public void deliver(Void result, OperationContext context) {
        ExecutionContext.traceCurrent("ReplSt:writeAndTruncate:done");
        parent.next.send(response, context);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        ExecutionContext.traceCurrent("ReplSt:writeAndTruncate:failed");
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
                parent.location.getFileKey().getFileId(), parent.location.getFileKey().getDeviceId(),
                parent.objectNumber, TextFormat.shortDebugString(error));
        parent.next.sendError(error, context);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext context) {
        ExecutionContext.traceCurrent("ReplSt:writeAndTruncate:failed");
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
                parent.location.getFileKey().getFileId(), parent.location.getFileKey().getDeviceId(),
                parent.objectNumber, error);
        parent.next.handle(error, context);
    }
}
