package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A replica was removed from the file metadata only (METADATA_DELETE): takes the new replica set
 * and goes on with the next correction.
 */
class MetadataRemovalCallback extends ResultHandler<FILEDATAMODEL$ReplicaSet, RPC$RPCHeader$ErrorResponse> {
    final ReplicaCorrectionTask task;

    MetadataRemovalCallback(ReplicaCorrectionTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(FILEDATAMODEL$ReplicaSet replicaSet) {
        task.metadataDeleteCounter.increment();
        task.context.setReplicaSet(replicaSet);
        task.processNext();
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.handleError(error, "metadata replica removal");
    }
}
