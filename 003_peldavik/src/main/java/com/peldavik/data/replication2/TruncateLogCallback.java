/*
 * Takes the truncate log loaded for a replicated file and asks storage to replay it, together with
 * the owner's pending write parameters, offset, length, data and write number. The replay reports
 * through a new TruncateLogReplayCallback. When loading failed, the backup is marked not closed,
 * the owner's write lock is released and the owner's callback is told of the failure.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;

/**
 * Replays a loaded truncate log on the local replica. If the log could not be
 * loaded, pending operations are aborted.
 */
class TruncateLogCallback extends ResponseHandler {

    final ReplicatedFile owner;

    TruncateLogCallback(ReplicatedFile owner) {
        this.owner = owner;
    }

    public void replayTruncateLog(List toReplay, OperationContext ctx) {
        owner.backup.storage.replayTruncateLog(owner.location.getFile(),
                owner.target, owner.offset, owner.deferCommit, owner.newVersion, owner.conditional,
                toReplay,
                owner.length, owner.data, owner.ecOptions, owner.writeNumber,
                new TruncateLogReplayCallback(this), ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        owner.backup.closed = false;

        if (owner.backup.stopped) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Backup:Async replay truncate log aborted, replicated file state is invalid (f:%s d:%s)",
                    owner.location.getFile().getFileId(),
                    owner.location.getFile().getDeviceUuid());

            // Both error paths free the write lock before reporting, since no replay is started
            // here to carry the write on; a stopped backup gets the invalid-state error instead of
            // the load error.
            owner.writeLock.release();
            owner.callback.sendError(ReplicaConnection.INVALID_STATE_ERROR, ctx);
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Unable to load truncate log from any replica, pending operations are aborted (f:%s)",
                owner.location.getFile().getFileId());

        owner.writeLock.release();
        owner.callback.sendError(message, ctx);
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        replayTruncateLog((List) value, ctx);
    }
}
