/*
 * Base for operations that must run on the primary device, optionally after setting a lock. run
 * returns without a result when the device reports the callback as cancelled. It then asks the
 * owner to check the replica and fails the callback with that error if there is one. With a lock
 * request, it sets the lock first and lets PrimaryOperationCallback enqueue the same object again;
 * with none, it calls the subclass's executeLocally. Any throwable is logged, reported to the
 * stage and turned into a failure of the callback.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.foundation.concurrent.ExecutionContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/**
 * Operation that runs on the primary, optionally after executing a lock request first.
 */
abstract class PrimaryOperation extends ReplicationOperation {

    /**
     * Lock request to set before executing. It is null when there is none, or once run has handed
     * it to executeWithLock.
     */
    private SetLockRequest backupTarget;
    final AbstractReplicationHandler owner;

    PrimaryOperation(AbstractReplicationHandler handler, CapabilityRequest file, ResultHandler callback) {
        this(handler, file, null, callback);
    }

    PrimaryOperation(AbstractReplicationHandler handler, CapabilityRequest file, SetLockRequest lockRequest,
            ResultHandler callback) {
        super(file, callback);
        this.owner = handler;
        backupTarget = lockRequest;
    }

    abstract void executeLocally();

    @Override
    public void run() {
        // The operation must run on the device its file belongs to.
        assert owner.stage.getDevice().getDeviceId().getDeviceId() == file.getDeviceId();
        if (owner.stage.getDevice().isCancelledBy(getCallback())) {
            return;
        }

        try {
            ReplicaConnection connection = getReplica();
            RPC$RPCHeader$ErrorResponse replicaError = owner.checkReplica(file, connection);
            if (replicaError == null) {
                ExecutionContext.traceCurrent("ReplSt:Primary:execute");
                if (backupTarget == null) {
                    executeLocally();
                } else {
                    // The lock request is consumed once; the operation is re-enqueued after it completes.
                    SetLockRequest target = backupTarget;
                    // Clearing the field before the call is what makes the second run take the
                    // executeLocally branch instead of locking again.
                    backupTarget = null;
                    owner.executeWithLock(target, connection, file, new PrimaryOperationCallback(this), getContext());
                }
            } else {
                getCallback().fail(replicaError);
            }
        } catch (Throwable exception) {
            Logging.logError(Logging.LEVEL_ERROR, this, exception,
                    "Primary replication operation failed due to exception (f:%s d:%s)", file.getFileId(), file.getDeviceId());
            RPC$RPCHeader$ErrorResponse error = RpcChecks.toErrorResponse(exception);
            // The stage is told about the failure, with -1L and false, before the callback fails;
            // it uses the same replica and context as the run.
            owner.stage.failOperation(file, -1L, error, false, getReplica(), getContext());
            getCallback().fail(error);
        }
    }
}
