/*
 * Receives the truncate log loaded for an erasure coded replicated file. It passes the log
 * entries, with the owner's offset, length, commit id and version, to updateEcObjectCommitId,
 * whose outcome goes to a new EcCommitIdUpdateCallback. If the log could not be loaded, the
 * owner's backup is marked not closed and its callback gets an error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;

/** Applies a loaded truncate log to the erasure coded object commit ids. */
class EcTruncateLogCallback extends ResponseHandler {
    final EcReplicatedFile owner;

    EcTruncateLogCallback(EcReplicatedFile owner) {
        this.owner = owner;
    }

    public void replayEcTruncateLog(List entries, OperationContext ctx) {
        owner.backup.storage.updateEcObjectCommitId(owner.location.getFile(),
                owner.offset, owner.length, owner.commitId, owner.version,
                entries,
                new EcCommitIdUpdateCallback(this), ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        owner.backup.closed = false;

        ExecutionContext.traceCurrent("Backup:bUpdateEcObjectCommitId:failed");

        if (owner.backup.stopped) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "Backup:Async replay truncate log aborted, replicated file state is invalid (f:%s d:%s)",
                    owner.location.getFile().getFileId(),
                    owner.location.getFile().getDeviceUuid());

            // While the backup is stopped, the load error is replaced by the invalid-state error,
            // so callers see the state problem rather than the original load failure.
            owner.callback.sendError(ReplicaConnection.INVALID_STATE_ERROR, ctx);
            return;
        }

        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Unable to load truncate log from any replica, pending operations are aborted (f:%s)",
                owner.location.getFile().getFileId());

        owner.callback.sendError(message, ctx);
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        replayEcTruncateLog((List) value, ctx);
    }
}
