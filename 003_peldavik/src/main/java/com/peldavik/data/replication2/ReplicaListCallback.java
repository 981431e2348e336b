/*
 * Serves as the transition callback when a file starts opening as primary: apply calls
 * sendMessages on the stage's transport for the file's cell and the captured replica list.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.FileIdentity;

import java.util.List;

class ReplicaListCallback implements FileAction {
    final List replicaList;
    final ReplicationStage replicationStage;

    ReplicaListCallback(ReplicationStage replicationStage, List replicaList) {
        this.replicationStage = replicationStage;
        this.replicaList = replicaList;
    }

    @Override
    public void apply(final FileIdentity request) {
        replicationStage.transport.sendMessages(request.getPrefixedFileId(), replicaList);
    }

}
