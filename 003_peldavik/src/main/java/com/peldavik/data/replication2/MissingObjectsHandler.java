/*
 * Drives the local step of a backup reset on the primary. When the previous step succeeds, it
 * fetches the object versions listed as missing in the reset state through the repair dispatcher.
 * A ResetCompletionCallback then carries on with the replica reset and answers the callback. Both
 * the success and the error path first check the owner's stateInvalid flag. If it is set, the work
 * is dropped and the callback gets a null result instead of an error.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.objectloader.ObjectVersionRef;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ObjectVersion;

class MissingObjectsHandler extends ResponseHandler<Void> {
    final PrimaryReplicaHandler owner;
    final FileLocation location;
    final ResponseHandler<STORAGESERVICEREPLICATION$BackupResetState> callback;
    final STORAGESERVICEREPLICATION$BackupResetState resetState;

    MissingObjectsHandler(PrimaryReplicaHandler owner, FileLocation location,
            ResponseHandler<STORAGESERVICEREPLICATION$BackupResetState> callback,
            STORAGESERVICEREPLICATION$BackupResetState resetState) {
        this.owner = owner;
        this.location = location;
        this.callback = callback;
        this.resetState = resetState;
    }

    @Override
    public void deliver(Void value, OperationContext context) {
        loadMissingObjects(value, context);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error,
            OperationContext context) {
        // An invalidated owner turns even an error into a null success, so the caller sees an
        // abort rather than the failure.
        if(owner.stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Primary:Init aborted " +
                    "replication operation handler is invalid (f:%s d:%s)",
                    location.getFileKey().getFileId(), location.getFileKey().getDeviceId());
            callback.send(null, context);
            return;
        }
        callback.sendError(error, context);
    }

    public void loadMissingObjects(Void value, OperationContext context) {
        // Same abort rule as deliverError: once the owner is invalid, no objects are loaded and
        // the callback receives null.
        if(owner.stateInvalid) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "Primary:Init aborted " +
                    "replication operation handler is invalid (f:%s d:%s)",
                    location.getFileKey().getFileId(), location.getFileKey().getDeviceId());
            callback.send(null, context);
            return;
        }

        ExecutionContext.traceCurrent("ReplSt:PrimOpH:missObj");
        // Callers must reach this only with at least one missing object; with assertions disabled,
        // an empty list would go on to a load of zero objects.
        assert !resetState.getMissingObjectsList().isEmpty();

        if(Logging.isDebug())
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "local reset - load missing objects (f:%s, count:%d)",
                    location.getFileKey().getFileId(), resetState.getMissingObjectsCount());

        // Each protobuf entry is copied, in list order, into an ObjectVersionRef of (object
        // number, version); for example, entries (3,7) and (5,2) become a two-element array.
        ObjectVersionRef[] missingRef =
                new ObjectVersionRef[resetState.getMissingObjectsList().size()];

        int i = 0;
        for (STORAGESERVICEREPLICATION$ObjectVersion ver : resetState.getMissingObjectsList()) {
            missingRef[i++] = new ObjectVersionRef(ver.getObjectNumber(), ver.getObjectVersion());
        }

        // The timer starts just before the load; ResetCompletionCallback stops it on both success
        // and error.
        LatencyTimer fetchLatency = PrimaryReplicaHandler.primaryResetFetchLatency.start();
        ResetCompletionCallback resetCallback = new ResetCompletionCallback(this, fetchLatency);
        owner.repairDispatcher.loadObjects(location.getFileKey(), resetCallback, ReplicationMode.DEFAULT, missingRef);
    }
}
