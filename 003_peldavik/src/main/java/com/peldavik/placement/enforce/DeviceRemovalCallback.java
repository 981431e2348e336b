package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collections;

/**
 * The replica was removed from the file metadata (the metadata service answers nothing): the
 * stripe's set loses the device, then the device's data of the segment is deleted (a request to
 * that device alone, with the stripe's replica set as it was). The deletion is
 * best effort; the task goes on either way.
 */
class DeviceRemovalCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final ReplicaCorrectionTask task;
    /** The replica set before the removal. */
    final FILEDATAMODEL$ReplicaSet replicaSet;
    final long deviceId;

    DeviceRemovalCallback(ReplicaCorrectionTask task, FILEDATAMODEL$ReplicaSet replicaSet, long deviceId) {
        this.task = task;
        this.replicaSet = replicaSet;
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(Object unused) {
        task.deleteCounter.increment();
        task.context.removeDevice(deviceId);
        task.placementService.deleteFileData(task.context.getStripeDescriptor(replicaSet),
                Collections.singletonList(deviceId), task.executor, false, new ReplicaCorrectionCallback(this));
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.handleError(error, "replica removal");
    }
}
