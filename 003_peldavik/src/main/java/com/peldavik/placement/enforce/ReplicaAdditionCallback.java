package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The replica on the device was added to the file metadata: takes the file's new descriptor the
 * metadata service answers (the device now stays in the stripe), fills the new replica from the
 * stripe's others and goes on with the next correction once it holds the data.
 */
class ReplicaAdditionCallback extends ResultHandler<FILEDATAMODEL$FileStorageDescriptor, RPC$RPCHeader$ErrorResponse> {
    final ReplicaCorrectionTask task;
    final long deviceId;

    ReplicaAdditionCallback(ReplicaCorrectionTask task, long deviceId) {
        this.task = task;
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(FILEDATAMODEL$FileStorageDescriptor descriptor) {
        task.addCounter.increment();
        task.context.setStorageDescriptor(descriptor);
        task.deviceIds.add(deviceId);
        task.placementService.fill(descriptor, task.context.stripe.getSegmentOffset(), task.getStripeId(),
                task.executor, new PlacementCallback(task, task::processNext));
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.handleError(error, "replica addition on device " + deviceId);
    }
}
