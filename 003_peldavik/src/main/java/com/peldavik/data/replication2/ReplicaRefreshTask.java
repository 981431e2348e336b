/*
 * When run, has the owning stage execute the file's current operations with a fresh context; no
 * callback is passed, so results go to NullSink.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.capability.CapabilityRequest;

class ReplicaRefreshTask extends AbstractReplicaTask {
    final CapabilityRequest file;
    final ReplicationStage owner;

    ReplicaRefreshTask(ReplicationStage owner, String taskId, CapabilityRequest file) {
        super(taskId);
        this.owner = owner;
        this.file = file;
    }

    @Override
    public void run() {
        owner.executeOperations(file, file.getOperations(),
                newResultContext());
    }

}
