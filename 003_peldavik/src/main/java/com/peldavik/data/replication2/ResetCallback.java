/*
 * Final step of a backup reset. When the previous step succeeds, it stores the given version as
 * the file's replica set version and reports success to callback; when it fails, it forwards the
 * error. In both paths a stopped BackupOperation takes precedence: callback receives the
 * invalid-state error instead, and the version is not set.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Finishes a backup reset: on success the version is stored, errors are
 * forwarded to the callback.
 */
class ResetCallback extends ResponseHandler {

    final FileLocation owner;
    final ResponseHandler callback;
    /**
     * Replica set version written to the file only on a successful finish while the backup is not
     * stopped.
     */
    final long version;
    final BackupOperation fileState;

    ResetCallback(BackupOperation fileState, FileLocation owner,
            ResponseHandler callback, long version) {
        this.fileState = fileState;
        this.owner = owner;
        this.callback = callback;
        this.version = version;
    }


    public void finishReset(Void none, OperationContext ctx) {
        if(fileState.stopped) {
           Logging.logMessage(Logging.LEVEL_DEBUG, this,
                   "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
                   owner.getFile().getFileId(),
                   owner.getFile().getDeviceUuid());
           callback.sendError(ReplicaConnection.INVALID_STATE_ERROR, ctx);
           return;
       }

        // Set before success is signalled, so callback already sees the new version.
        owner.getFile().setReplicaSetVersion(version);

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this,
                    "backup reset success (f:%s uuid:%s)",
                    owner.getFile().getFileId(), owner.getFile().getDeviceUuid());
        }
        // The Void value, which can only be null, is passed on as the success result.
        callback.send(none, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        if(fileState.stopped) {
           Logging.logMessage(Logging.LEVEL_DEBUG, this,
                   "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
                   owner.getFile().getFileId(),
                   owner.getFile().getDeviceUuid());
           callback.sendError(ReplicaConnection.INVALID_STATE_ERROR, ctx);
           return;
       }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_ERROR, this,
                    "backup reset failed (f:%s uuid:%s): %s", owner.getFile().getFileId(),
                    owner.getFile().getDeviceUuid(), TextFormat.shortDebugString(message));
        }
        // Forwarded unchanged; the debug check only decides whether the failure is logged.
        callback.sendError(message, ctx);
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        finishReset((Void) value, ctx);
    }
}
