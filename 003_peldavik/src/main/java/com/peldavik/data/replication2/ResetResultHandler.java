/*
 * Receives the result of loading a backup reset's missing objects and continues the reset for its
 * BackupResetCallback. A successful load leads to completeReset with the reset state and that
 * callback's final handler, unless the backup was stopped meanwhile. A failed load is passed to
 * the same handler; a quorum failure is turned into a majority-inaccessible error that keeps the
 * original message text.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.replication2.objectloader.ObjectLoadErrors;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

class ResetResultHandler extends com.peldavik.foundation.concurrent.ResultHandler {

    final BackupResetCallback owner;

    ResetResultHandler(BackupResetCallback owner) {
        this.owner = owner;
    }

    public void onResetSuccess(Void result) {
        if(owner.backup.stopped) {
           Logging.logMessage(Logging.LEVEL_DEBUG, this,
                   "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
                   owner.owner.getFile().getFileId(),
                   owner.owner.getFile().getDeviceUuid());
           // Result handlers get no operation context, so each outgoing error or call here creates
           // a fresh one.
           owner.errorHandler.sendError(ReplicaConnection.INVALID_STATE_ERROR, OperationContext.create());
           return;
       }

        owner.backup.storage.completeReset(owner.owner.getFile(),
                owner.resetState,
                owner.callback, OperationContext.create());
    }

    public void onResetError(RPC$RPCHeader$ErrorResponse message) {
        if (ObjectLoadErrors.isQuorumFailure(message)) {
            owner.callback.sendError(RpcChecks
                    .getErrorResponse(RPC$ErrorType.MAJORITY_INACCESSIBLE, message.getErrorMessage()),
                    OperationContext.create());
        } else {
            owner.callback.sendError(message, OperationContext.create());
        }
    }

    @Override
    public void handleResult(Object result) {
        onResetSuccess((Void) result);
    }

    @Override
    public void handleError(Object error) {
        onResetError((RPC$RPCHeader$ErrorResponse) error);
    }
}
