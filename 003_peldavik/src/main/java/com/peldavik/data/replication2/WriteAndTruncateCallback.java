/*
 * Relays the outcome of replicating a write combined with a truncate to the next quorum handler.
 * On success, the next handler gets the write response captured at construction, because the
 * replication step itself yields no value. Plain RPC errors and quorum failures are traced and
 * logged at info level with file, device and offset. They are then passed on through sendError or
 * handle respectively.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class WriteAndTruncateCallback extends QuorumResponseHandler<Void> {
    final PrimaryReplicaHandler owner;
    final QuorumResponseHandler<GlobalTypes$OSDWriteResponse> next;
    final GlobalTypes$OSDWriteResponse response;
    final FileLocation location;
    /**
     * Used only in the failure log messages.
     */
    final long offset;

    WriteAndTruncateCallback(PrimaryReplicaHandler owner, QuorumResponseHandler<GlobalTypes$OSDWriteResponse> next,
            GlobalTypes$OSDWriteResponse response, FileLocation location, long offset) {
        this.owner = owner;
        this.next = next;
        this.response = response;
        this.location = location;
        this.offset = offset;
    }

    @Override
    public void deliver(Void result, OperationContext context) {
        ExecutionContext.traceCurrent("ReplSt:writeAndTruncate:done");
        // The Void result carries nothing, so the stored response is what goes on to the next
        // handler.
        next.send(response, context);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        ExecutionContext.traceCurrent("ReplSt:writeAndTruncate:failed");
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
                location.getFileKey().getFileId(), location.getFileKey().getDeviceId(), offset, error);
        next.sendError(error, context);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext context) {
        ExecutionContext.traceCurrent("ReplSt:writeAndTruncate:failed");
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Replicating write+truncate failed; client will retry if needed (f:%s d:%s o:%d): %s",
                location.getFileKey().getFileId(), location.getFileKey().getDeviceId(), offset, error);
        // Passed on as a QuorumError through handle, unlike the RPC error above, which goes
        // through sendError.
        next.handle(error, context);
    }

}
