package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The replica on the device was added to the file metadata: takes the new replica set and goes on
 * with the next correction.
 */
class ReplicaAdditionCallback extends ResultHandler<FILEDATAMODEL$ReplicaSet, RPC$RPCHeader$ErrorResponse> {
    final ReplicaCorrectionTask task;
    final long deviceId;

    ReplicaAdditionCallback(ReplicaCorrectionTask task, long deviceId) {
        this.task = task;
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(FILEDATAMODEL$ReplicaSet replicaSet) {
        task.addCounter.increment();
        task.context.setReplicaSet(replicaSet);
        task.processNext();
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.handleError(error, "replica addition on device " + deviceId);
    }
}
