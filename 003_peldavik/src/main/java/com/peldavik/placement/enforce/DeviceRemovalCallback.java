package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet$Builder;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The replica was removed from the file metadata: takes the new replica set, then deletes the
 * data on the removed devices. The deletion is best effort; the task goes on either way.
 */
class DeviceRemovalCallback extends ResultHandler<FILEDATAMODEL$ReplicaSet, RPC$RPCHeader$ErrorResponse> {
    final ReplicaCorrectionTask task;
    /** The replica set before the removal. */
    final FILEDATAMODEL$ReplicaSet replicaSet;

    DeviceRemovalCallback(ReplicaCorrectionTask task, FILEDATAMODEL$ReplicaSet replicaSet) {
        this.task = task;
        this.replicaSet = replicaSet;
    }

    @Override
    public void onSuccess(FILEDATAMODEL$ReplicaSet newReplicaSet) {
        task.deleteCounter.increment();
        task.context.setReplicaSet(newReplicaSet);
        final FILEDATAMODEL$ReplicaSet$Builder removed = FILEDATAMODEL$ReplicaSet.newBuilder();
        for (long deviceId : replicaSet.getDeviceIdList()) {
            if (!newReplicaSet.getDeviceIdList().contains(deviceId)) {
                removed.addDeviceId(deviceId);
            }
        }
        final FILEDATAMODEL$FileStorageDescriptor current = task.context.getStorageDescriptor();
        task.placementService.deleteFileData(current.toBuilder().setFileLayout(current.getFileLayout().toBuilder()
                        .setSegment(0, current.getFileLayout().getSegment(0).toBuilder().setStripe(0, removed))).build(),
                task.executor, false, new ReplicaCorrectionCallback(this));
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.handleError(error, "replica removal");
    }
}
