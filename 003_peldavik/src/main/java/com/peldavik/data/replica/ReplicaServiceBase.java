package com.peldavik.data.replica;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

/** Base of the services that query the replicas of a file through its replica role. */
public abstract class ReplicaServiceBase extends AbstractReplicationHandler {
    protected ReplicaServiceBase(ReplicationStage stage) {
        super(stage);
    }

    /** As tryForward: answers the caller if the ready role is not the needed one. */
    boolean tryExecuteLocal(CapabilityRequest file, ReplicaConnection connection, ReplicaRole role,
            ResultHandler callback) {
        return tryForward(file, connection, role, callback);
    }

    /** Takes the file lock of the request, then continues with the handler. */
    void fetchWithLock(SetLockRequest lockRequest, ReplicaConnection connection, CapabilityRequest file,
            ResponseHandler handler, OperationContext ctx) {
        executeWithLock(lockRequest, connection, file, handler, ctx);
    }
}
