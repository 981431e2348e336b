/*
 * Runs after a preceding asynchronous step of a backup reset succeeds. It turns the reset state's
 * list of missing objects into object number and version references and asks the file store to
 * load them, passing a ResetResultHandler that continues from the load's result. The shared
 * BackupOperation's stopped flag is checked first, so a stopped backup gets the invalid-state
 * error on errorHandler instead of a load. Errors from the preceding step skip loading and go
 * straight to callback.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.objectloader.ObjectVersionRef;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;

/**
 * Loads the objects listed as missing in the reset state before the reset is
 * completed.
 */
class BackupResetCallback extends ResponseHandler {

    final FileLocation owner;
    final ResponseHandler errorHandler;
    /**
     * Source of the missing-object list; ResetResultHandler also hands it on when it completes the
     * reset.
     */
    final STORAGESERVICEREPLICATION$BackupResetState resetState;
    final ResponseHandler callback;
    final ReplicationMode mode;
    final BackupOperation backup;

    BackupResetCallback(BackupOperation backup, FileLocation owner,
            ResponseHandler errorHandler,
            STORAGESERVICEREPLICATION$BackupResetState resetState,
            ResponseHandler callback, ReplicationMode mode) {
        this.backup = backup;
        this.owner = owner;
        this.errorHandler = errorHandler;
        this.resetState = resetState;
        this.callback = callback;
        this.mode = mode;
    }

    public void resetBackup(Void none, OperationContext ctx) {
        if(backup.stopped) {
           Logging.logMessage(Logging.LEVEL_DEBUG, this,
                   "Backup:Reset aborted, replicated file state is invalid (f:%s d:%s)",
                   owner.getFile().getFileId(),
                   owner.getFile().getDeviceUuid());
           errorHandler.sendError(ReplicaConnection.INVALID_STATE_ERROR, ctx);
           return;
       }

        assert !resetState.getMissingObjectsList().isEmpty();
        /* collect the missing objects with their versions and load them */
        ObjectVersionRef[] missingRefs = new ObjectVersionRef[resetState.getMissingObjectsCount()];
        int index = 0;
        for (STORAGESERVICEREPLICATION$ObjectVersion v : resetState.getMissingObjectsList()) {
            missingRefs[index++] = new ObjectVersionRef(v.getObjectNumber(), v.getObjectVersion());
        }

        final ResetResultHandler resetResultHandler = new ResetResultHandler(this);
        backup.fileStore.loadObjects(owner.getFile(),
                resetResultHandler, mode, missingRefs);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse message, OperationContext ctx) {
        callback.sendError(message, ctx);
    }

    @Override
    public void deliver(Object value, OperationContext ctx) {
        resetBackup((Void) value, ctx);
    }
}
