/*
 * Pushes one file through the regular failure path. run calls failOperation with an internal "test
 * error", retry false, and the file's current replica set version and connection, then completes
 * its result with null.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.rpc.RpcChecks;

class TestErrorTask extends AbstractReplicaTask {
    /**
     * Despite its name, holds the CapabilityRequest of the file to fail.
     */
    final CapabilityRequest cell;
    final ReplicationStage stage;

    TestErrorTask(ReplicationStage replicationStage, String requestId,
            CapabilityRequest cell) {
        super(requestId);
        this.stage = replicationStage;
        this.cell = cell;
    }

    @Override 
    public void run() {
        stage.failOperation(cell, cell.getReplicaSetVersion(), RpcChecks.internalError("test error"), false,
                cell.getOperations(), getContext());
        getResult().complete(null);
    }

}
