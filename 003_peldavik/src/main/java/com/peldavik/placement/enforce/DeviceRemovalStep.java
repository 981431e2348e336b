package com.peldavik.placement.enforce;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;

/**
 * Runs once the replicas are placed: removes the replica on the device from the file metadata,
 * against the current replica set version.
 */
class DeviceRemovalStep implements Runnable {
    final ReplicaCorrectionTask task;
    final long deviceId;
    final ResultHandler callback;

    DeviceRemovalStep(ReplicaCorrectionTask task, FILEDATAMODEL$ReplicaSet replicaSet, long deviceId,
            ResultHandler callback) {
        this.task = task;
        this.deviceId = deviceId;
        this.callback = callback;
    }

    @Override
    public void run() {
        final ReplicaStripe stripe = task.context.stripe;
        task.metadataStore.removeReplica(ByteString.copyFromUtf8(stripe.getVolumeId()), stripe.getFileId(),
                stripe.getSegmentOffset(), task.getStripeId(), task.getReplicaSetVersion(), deviceId, callback);
    }
}
