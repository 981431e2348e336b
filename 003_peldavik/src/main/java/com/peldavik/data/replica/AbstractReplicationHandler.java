package com.peldavik.data.replica;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/**
 * Base of the handlers that carry out file operations through the file's replica role: the
 * operation runs at once when the role is ready and right, or is queued on the file until the
 * replication stage has opened it.
 */
public abstract class AbstractReplicationHandler {
    final ReplicationStage stage;

    protected AbstractReplicationHandler(ReplicationStage stage) {
        this.stage = stage;
    }

    /**
     * Answers the caller when the ready role of the file is not the needed one (the caller has to
     * retry at another replica). Returns whether the caller was answered.
     */
    boolean tryForward(CapabilityRequest file, ReplicaConnection connection, ReplicaRole role,
            ResultHandler callback) {
        if (!connection.isReady() || role.matches(connection.getState())) {
            return false;
        }
        callback.fail(RpcChecks.getErrorResponse(RPC$ErrorType.RETRY_OTHER_IMMEDIATELY,
                "File %s is %s on %s, the operation needs the %s", file.getFileId(),
                connection.getState(), file.getDevice(), role));
        return true;
    }

    /** The error that prevents an operation with the file's role, or null. */
    RPC$RPCHeader$ErrorResponse checkReplica(CapabilityRequest file, ReplicaConnection connection) {
        if (connection.getState() == FileState.FAILED) {
            return connection.getError();
        }
        if (file.getReplicas() == null) {
            return ReplicaConnection.NO_REPLICAS_ERROR;
        }
        return null;
    }

    /** Queues the operation on the file and lets the replication stage open it or run it. */
    void enqueue(CapabilityRequest file, OperationContext ctx, PrimaryOperation operation) {
        RPC$RPCHeader$ErrorResponse error = file.enqueue(operation);
        if (error == null) {
            error = stage.executeOrOpen(file, ctx);
        }
        if (error != null) {
            file.rejectOperations(ReplicationStage.NO_REPLICA_SET_VERSION, error, ctx);
        }
    }

    void enqueue(CapabilityRequest file, OperationContext ctx, BackupOperation operation) {
        RPC$RPCHeader$ErrorResponse error = file.enqueue(operation);
        if (error == null) {
            error = stage.executeOrOpen(file, ctx);
        }
        if (error != null) {
            file.rejectOperations(ReplicationStage.NO_REPLICA_SET_VERSION, error, ctx);
        }
    }

    /** Takes the file lock of the request, then continues with the callback. */
    void executeWithLock(SetLockRequest lockRequest, ReplicaConnection connection,
            CapabilityRequest file, ResponseHandler callback, OperationContext ctx) {
        lockRequest.setHandler(callback);
        file.getLockSet().apply(lockRequest, ctx);
    }
}
