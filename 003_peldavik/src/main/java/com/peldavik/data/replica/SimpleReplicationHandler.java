/*
 * Handles the simple replicate-to-primary request. With a replica connection, it offers the
 * request to tryForward with the PRIMARY role and otherwise replicates locally at once. Without a
 * connection, it queues a SimpleReplicationOperation that later calls the same forwardToPrimary.
 */
package com.peldavik.data.replica;

import com.peldavik.data.replication.ReplicaRole;
import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;

public class SimpleReplicationHandler extends AbstractReplicationHandler {

    public SimpleReplicationHandler(ReplicationStage stage) {
        super(stage);
    }

    public void replicateToPrimary(CapabilityRequest capabilityRequest, ResultHandler callback,
            OperationContext operationInfo) {
        // Unlike the entry points of the other handlers, this one does not check the context for
        // abandonment; only a missing connection sends the request to the queue.
        ReplicaConnection connection = capabilityRequest.getOperations();
        if (connection != null) {
            if (tryForward(capabilityRequest, connection, ReplicaRole.PRIMARY, callback)) {
                return;
            }
            forwardToPrimary(connection, capabilityRequest, callback, operationInfo);
            return;
        }

        enqueue(capabilityRequest, operationInfo, new SimpleReplicationOperation(this, capabilityRequest, callback));
    }

    final void forwardToPrimary(ReplicaConnection replica, CapabilityRequest capabilityRequest,
            ResultHandler callback, OperationContext operationInfo) {
        FileLocation sourceFile = capabilityRequest.getLocation(true);
        // The location is not closed here; it is handed with the callback to
        // ResponseHandler.fromCallbackAndClose.
        replica.replicateLocal(sourceFile, ResponseHandler.fromCallbackAndClose(sourceFile, callback), operationInfo);
    }
}
