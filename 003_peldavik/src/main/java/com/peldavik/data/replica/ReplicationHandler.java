/*
 * Entry points for plain replication: replicating a file, pushing replica state, backup
 * initialization and forced backup reset, and replicating a collection from the primary. The first
 * four follow one shape. With a live context and a replica connection, tryForward is tried with
 * the role the call needs; if it does not take the request, the work is sent to the connection at
 * once. Otherwise an operation object carrying the arguments is enqueued. Each direct path opens a
 * location with getLocation(true) and hands it on with the callback, except for a finished file in
 * forwardReplicate. replicateCollection instead decides by whether the primary replica is ready.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.capability.FileLocationHandler;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.objectloader.ReplicationMode;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;

import java.util.Collection;

public class ReplicationHandler extends AbstractReplicationHandler {

    public ReplicationHandler(ReplicationStage stage) {
        super(stage);
    }

    /**
     * Accepts any role in tryForward. The queued fallback wraps the caller's handler in a
     * ReplicaErrorHandler, so a local device error recorded on the operation can replace the
     * reported one.
     */
    public void replicate(CapabilityRequest file, ResultHandler fileCallback, OperationContext context) {
        if (!context.isAbandoned()) {
            ReplicaConnection connection = file.getOperations();
            if (connection != null) {
                if (tryForward(file, connection, ReplicaRole.ANY, fileCallback)) {
                    return;
                }
                forwardReplicate(connection, file, fileCallback, context);
                return;
            }
        }
        enqueue(file, context, new PrimaryRetryOperation(this, file, new ReplicaErrorHandler(this, fileCallback)));
    }

    /**
     * Shared by the direct path and PrimaryRetryOperation. A finished file succeeds with null at
     * once, and no location is opened.
     */
    final void forwardReplicate(ReplicaConnection replica, CapabilityRequest file, ResultHandler fileCallback,
            OperationContext context) {
        if (file.isFinished()) {
            fileCallback.succeed(null);
            return;
        }

        FileLocation sourceFile = file.getLocation(true);
        // loader receives the final result. The caller's own handler is also given to
        // BackupResetCallback, so a retry can start over with it unwrapped.
        FileLocationHandler loader = new FileLocationHandler(sourceFile, fileCallback);
        replica.forwardTo(sourceFile, new BackupResetCallback(this, loader, file, replica, sourceFile, fileCallback),
                context);
    }

    /**
     * Pushes the replica state to the primary.
     */
    public void pushReplicaState(CapabilityRequest objectId, STORAGESERVICEREPLICATION$ReplicaState state, ResultHandler callback,
            OperationContext operationInfo) {
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = objectId.getOperations();
            if (connection != null) {
                if (tryForward(objectId, connection, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                pushReplicaStateTo(connection, objectId, state, callback, operationInfo);
                return;
            }
        }
        enqueue(objectId, operationInfo, new ReplicaStateOperation(this, objectId, callback, state));
    }

    private void pushReplicaStateTo(ReplicaConnection connection, CapabilityRequest objectId, STORAGESERVICEREPLICATION$ReplicaState state,
            ResultHandler callback, OperationContext operationInfo) {
        // The location is not closed here; as in the other push methods, it goes with the callback
        // into ResponseHandler.fromCallbackAndClose.
        FileLocation stream = objectId.getLocation(true);
        connection.applyReplicaState(stream, state, ResponseHandler.fromCallbackAndClose(stream, callback),
                operationInfo);
    }

    /**
     * Applies a backup initialization state on a backup.
     */
    public void pushBackupInit(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupInitializationState backupInitState,
            ResultHandler callback, OperationContext operationInfo) {
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup init received (f:%s)", capabilityRequest.getFileId());
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.BACKUP, callback)) {
                    return;
                }
                pushBackupInitTo(connection, capabilityRequest, backupInitState, callback, operationInfo);
                return;
            }
        }
        enqueue(capabilityRequest, operationInfo, new BackupInitOperation(this, capabilityRequest, callback,
                backupInitState));
    }

    private void pushBackupInitTo(ReplicaConnection connection, CapabilityRequest capabilityRequest,
            STORAGESERVICEREPLICATION$BackupInitializationState backupInitState, ResultHandler callback, OperationContext operationInfo) {
        FileLocation stream = capabilityRequest.getLocation(true);
        connection.applyBackupInit(stream, backupInitState, ResponseHandler.fromCallbackAndClose(stream, callback),
                operationInfo);
    }

    /**
     * Applies a forced backup reset on a backup.
     */
    public void pushBackupReset(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState backupResetState,
            ResultHandler callback, OperationContext operationInfo) {
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "force backup reset received (f:%s)",
                    capabilityRequest.getFileId());
        }
        // Priority is read on the receiving thread before any branch, so a queued reset keeps it.
        // A current priority of -1 gives BACKGROUND, while 0 or any positive value gives DEFAULT.
        ReplicationMode priority = ExecutionContext.currentPriority() < 0 ? ReplicationMode.BACKGROUND : ReplicationMode.DEFAULT;
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.BACKUP, callback)) {
                    return;
                }
                pushBackupResetTo(connection, capabilityRequest, backupResetState, priority, callback, operationInfo);
                return;
            }
        }
        enqueue(capabilityRequest, operationInfo, new BackupResetOperation(this, capabilityRequest, callback,
                backupResetState, priority));
    }

    /**
     * Package-level so that BackupResetOperation can run the same reset once it is dequeued.
     */
    final void pushBackupResetTo(ReplicaConnection connection, CapabilityRequest capabilityRequest,
            STORAGESERVICEREPLICATION$BackupResetState backupResetState, ReplicationMode priority, ResultHandler callback,
            OperationContext operationInfo) {
        FileLocation stream = capabilityRequest.getLocation(true);
        connection.applyBackupReset(stream, backupResetState, priority, ResponseHandler.fromCallbackAndClose(stream,
                callback), operationInfo);
    }

    /**
     * Replicates a non-empty collection from the primary replica under an active context. The
     * asserts state these preconditions and are only checked when assertions are enabled; there is
     * no abandonment check here.
     */
    public void replicateCollection(FileLocation location, ReplicaConnection replica, Collection collectionState,
            ResultHandler handler, OperationContext context) {
        assert context.isActive();
        assert !collectionState.isEmpty();
        assert replica.getState() == FileState.PRIMARY;
        // A replica that is not ready gets the work queued as a CollectionReplicationOperation
        // keyed by the location's file, which later makes the same replicateCollection call on the
        // replica.
        if (replica.isReady()) {
            // ForwardingCallback passes a failed quorum to the handler's error path.
            replica.replicateCollection(location, collectionState, new ForwardingCallback(this, handler), context);
        } else {
            CapabilityRequest file = location.getFile();
            enqueue(file, context, new CollectionReplicationOperation(this, file, handler, location,
                    collectionState));
        }
    }
}
