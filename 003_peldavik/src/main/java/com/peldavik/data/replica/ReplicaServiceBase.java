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

}
