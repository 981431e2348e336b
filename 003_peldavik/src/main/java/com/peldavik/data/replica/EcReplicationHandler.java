/*
 * Entry points for the Ec replication calls: replicating with a key, replicating objects, backup
 * objects and lengths, and updating commit ids on primary and backup. Every public method follows
 * the same shape. If the context is not abandoned and the request has a replica connection, it
 * first offers the request to tryForward with the role the call needs (PRIMARY or BACKUP) and
 * stops if tryForward took it; otherwise it runs the matching private do method at once. With no
 * connection, or with an abandoned context, it instead enqueues an operation object that holds all
 * the arguments. Each do method opens the file's location with getLocation(true) and passes it to
 * the connection together with a callback.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.lock.LockLimits;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.data.replication2.EpochCounter;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationCallback;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.data.replication2.StoreClosingCallback;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;

import java.util.List;

public class EcReplicationHandler extends AbstractReplicationHandler {

    public EcReplicationHandler(ReplicationStage stage) {
        super(stage);
    }

    /**
     * Replicates the file with its key on the primary. When a lock request is given, the lock is
     * set through executeWithLock first, with an EcWithKeyCallback built from the caller's handler
     * and the softState flag.
     */
    public void replicateEcWithKey(CapabilityRequest capabilityRequest, boolean softState,
            SetLockRequest setLockRequest, ResultHandler callback, OperationContext operationInfo) {
        // An abandoned context skips straight to enqueue, so the request is queued rather than
        // dropped.
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                if (setLockRequest == null) {
                    doReplicateEcWithKey(connection, capabilityRequest, softState, callback, operationInfo);
                } else {
                    executeWithLock(setLockRequest, connection, capabilityRequest, new EcWithKeyCallback(this,
                            capabilityRequest, callback, softState), operationInfo);
                }
                return;
            }
        }
        // The queued operation receives the lock request as well as the callback and flag, so the
        // deferred path has what it needs to lock first.
        enqueue(capabilityRequest, operationInfo, new ReplicateEcWithKeyOperation(this, capabilityRequest,
                setLockRequest, callback, softState));
    }

    private void doReplicateEcWithKey(ReplicaConnection connection, CapabilityRequest capabilityRequest,
            boolean softState, ResultHandler callback, OperationContext operationInfo) {
        // The location is not closed here; it is handed, together with the caller's callback, to
        // ResponseHandler.fromCallbackAndClose.
        FileLocation backupStream = capabilityRequest.getLocation(true);
        connection.replicateEcWithKey(backupStream, softState,
                ResponseHandler.fromCallbackAndClose(backupStream, callback), operationInfo);
    }

    /**
     * Replicates the given objects on the primary. Unlike the key variant, no lock is set here;
     * the lock state is passed on to doReplicateEcObject, which reserves versions for it.
     */
    public void replicateEcObject(CapabilityRequest capabilityRequest, long fromObject, boolean useCommitIds,
            boolean hardWrite, List objects, long maxObjectId, SetLockState setLockState, ResultHandler callback,
            OperationContext operationInfo) {
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                doReplicateEcObject(connection, capabilityRequest, fromObject, useCommitIds, hardWrite, objects,
                        maxObjectId, setLockState, callback, operationInfo);
                return;
            }
        }
        enqueue(capabilityRequest, operationInfo, new ReplicateEcObjectOperation(this, capabilityRequest, callback,
                fromObject, useCommitIds, hardWrite, objects, maxObjectId, setLockState));
    }

    private void doReplicateEcObject(ReplicaConnection connection, CapabilityRequest capabilityRequest,
            long fromObject, boolean useCommitIds, boolean hardWrite, List objects, long maxObjectId,
            SetLockState setLockState, ResultHandler callback, OperationContext operationInfo) {
        FileLocation stream = capabilityRequest.getLocation(true);
        // The replica-set version is read before replication starts and is given to the callback,
        // so the callback holds the version the request was sent under.
        long replicaSetVersion = stream.getFile().getReplicaSetVersion();
        ReplicationCallback logicalCallback;
        // Without a lock state, the plain EcObjectCallback receives the location directly. With
        // one, the lock-aware callback is wrapped in a StoreClosingCallback together with the
        // location.
        if (setLockState == null) {
            logicalCallback = new EcObjectCallback(this, stream, callback, capabilityRequest,
                    replicaSetVersion, connection);
        } else {
            // Reserve versions from the epoch counter for the lock state before replicating.
            try {
                EpochCounter ec = connection.getEpochCounter();
                // Java evaluates arguments left to right, so getCount is read before
                // reserveVersions is called; setLockState receives the count as it stood and the
                // reservation for LockLimits.maxLeases() versions.
                setLockState.update(ec.getCount(), ec.reserveVersions(LockLimits.maxLeases()));
            } catch (ErrorResponseException e) {
                // Only RETRY_OTHER_IMMEDIATELY is reported to the stage's handleOperationFailure,
                // with -1L as the second argument; every error type then closes the location and
                // fails the callback.
                if (e.getErrorType() == RPC$ErrorType.RETRY_OTHER_IMMEDIATELY) {
                    stage.handleOperationFailure(capabilityRequest, -1L, e.getErrorResponse(), connection, operationInfo);
                }
                stream.close();
                callback.fail(e.getErrorResponse());
                // Returning here means connection.replicateEcObject is never called when the
                // reservation throws.
                return;
            }
            logicalCallback = new StoreClosingCallback(stream, createEcCallback(connection, capabilityRequest,
                    replicaSetVersion, setLockState, callback));

        }
        connection.replicateEcObject(stream, fromObject, useCommitIds, hardWrite, objects, maxObjectId,
                logicalCallback, operationInfo);
    }

    /**
     * Replicates an object to a backup. The forward check uses the BACKUP role, and ecShard is
     * passed through unchanged.
     */
    public void replicateEcBackup(CapabilityRequest capabilityRequest, long objectId, boolean updateCommit,
            boolean updateLength, int ecShard, ResultHandler callback, OperationContext operationInfo) {
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.BACKUP, callback)) {
                    return;
                }
                doReplicateEcBackup(connection, capabilityRequest, objectId, updateCommit, updateLength, ecShard,
                        callback, operationInfo);
                return;
            }
        }
        enqueue(capabilityRequest, operationInfo, new ReplicateEcBackupOperation(this, capabilityRequest, callback,
                objectId, updateCommit, updateLength, ecShard));
    }

    private void doReplicateEcBackup(ReplicaConnection connection, CapabilityRequest capabilityRequest, long objectId,
            boolean updateCommit, boolean updateLength, int ecShard, ResultHandler callback,
            OperationContext operationInfo) {
        FileLocation stream = capabilityRequest.getLocation(true);
        // The location is handled as in doReplicateEcWithKey: it travels with the callback into
        // fromCallbackAndClose.
        connection.replicateEcBackup(stream, objectId, updateCommit, updateLength, ecShard,
                ResponseHandler.fromCallbackAndClose(stream, callback), operationInfo);
    }

    /**
     * Replicates an object's length on the primary. The result goes through an EcObjectCallback
     * that carries the replica-set version read when the call is made.
     */
    public void replicateEcLength(CapabilityRequest capabilityRequest, long objectId, ResultHandler callback,
            OperationContext operationInfo) {
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                doReplicateEcLength(connection, capabilityRequest, objectId, callback, operationInfo);
                return;
            }
        }
        enqueue(capabilityRequest, operationInfo, new ReplicateEcLengthOperation(this, capabilityRequest, callback,
                objectId));
    }

    private void doReplicateEcLength(ReplicaConnection connection, CapabilityRequest capabilityRequest, long objectId,
            ResultHandler callback, OperationContext operationInfo) {
        FileLocation stream = capabilityRequest.getLocation(true);
        long replicaSetVersion = stream.getFile().getReplicaSetVersion();
        connection.replicateEcLength(stream, objectId, new EcObjectCallback(this, stream, callback,
                capabilityRequest, replicaSetVersion, connection), operationInfo);
    }

    /**
     * Updates an object's commit id, given as majorId and minorId, on the primary.
     */
    public void updateEcObjectCommitId(CapabilityRequest capabilityRequest, long objectId, long majorId, long minorId,
            boolean useCommitId, ResultHandler callback, OperationContext operationInfo) {
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.PRIMARY, callback)) {
                    return;
                }
                doUpdateEcObjectCommitId(connection, capabilityRequest, objectId, majorId, minorId, useCommitId,
                        callback, operationInfo);
                return;
            }
        }
        // The enqueue and execute trace labels differ only in their suffix, so a trace shows
        // whether the update was deferred before it ran.
        ExecutionContext.traceCurrent("ReplSt:updateEcObjectCommitId:enqueue");
        enqueue(capabilityRequest, operationInfo, new UpdateEcObjectCommitIdOperation(this, capabilityRequest,
                callback, objectId, majorId, minorId, useCommitId));
    }

    private void doUpdateEcObjectCommitId(ReplicaConnection connection, CapabilityRequest capabilityRequest,
            long objectId, long majorId, long minorId, boolean useCommitId, ResultHandler callback,
            OperationContext operationInfo) {
        ExecutionContext.traceCurrent("ReplSt:updateEcObjectCommitId:execute");
        FileLocation stream = capabilityRequest.getLocation(true);
        long replicaSetVersion = stream.getFile().getReplicaSetVersion();
        connection.updateEcObjectCommitId(stream, objectId, majorId, minorId, useCommitId, new EcObjectCallback(this,
                stream, callback, capabilityRequest, replicaSetVersion, connection), operationInfo);
    }

    /**
     * Backup counterpart of updateEcObjectCommitId. It forwards with the BACKUP role and also
     * carries ledgerId, lthIndex and ecShard.
     */
    public void updateBackupEcObjectCommitId(CapabilityRequest capabilityRequest, long objectId, long majorId,
            long minorId, long ledgerId, long lthIndex, int ecShard, ResultHandler callback, OperationContext operationInfo) {
        if (!operationInfo.isAbandoned()) {
            ReplicaConnection connection = capabilityRequest.getOperations();
            if (connection != null) {
                if (tryForward(capabilityRequest, connection, ReplicaRole.BACKUP, callback)) {
                    return;
                }
                doUpdateBackupEcObjectCommitId(connection, capabilityRequest, objectId, majorId, minorId, ledgerId,
                        lthIndex, ecShard, callback, operationInfo);
                return;
            }
        }
        // Uses the same enqueue and execute tracing as updateEcObjectCommitId, under the bUpdate
        // label for the backup path.
        ExecutionContext.traceCurrent("ReplSt:bUpdateEcObjectCommitId:enqueue");
        enqueue(capabilityRequest, operationInfo, new UpdateBackupEcObjectCommitIdOperation(this, capabilityRequest,
                callback, objectId, majorId, minorId, ledgerId, lthIndex, ecShard));
    }

    private void doUpdateBackupEcObjectCommitId(ReplicaConnection connection, CapabilityRequest capabilityRequest,
            long objectId, long majorId, long minorId, long ledgerId, long lthIndex, int ecShard,
            ResultHandler callback, OperationContext operationInfo) {
        ExecutionContext.traceCurrent("ReplSt:bUpdateEcObjectCommitId:execute");
        FileLocation stream = capabilityRequest.getLocation(true);
        // Unlike the primary variant, no replica-set version is read here;
        // EcBackupCommitIdCallback receives the connection and location instead.
        connection.updateBackupEcObjectCommitId(stream, objectId, majorId, minorId, ledgerId, lthIndex, ecShard,
                new EcBackupCommitIdCallback(this, callback, capabilityRequest, connection, stream), operationInfo);
    }

    /**
     * Builds the lock-aware callback for doReplicateEcObject. It is only reached on the branch
     * where setLockState is non-null, which the assert checks.
     */
    private ReplicationCallback createEcCallback(ReplicaConnection connection, CapabilityRequest capabilityRequest,
            long replicaSetVersion, SetLockState setLockState, ResultHandler callback) {
        assert setLockState != null;
        return new EcLockCallback(this, callback, capabilityRequest, setLockState, connection, replicaSetVersion);
    }
}
