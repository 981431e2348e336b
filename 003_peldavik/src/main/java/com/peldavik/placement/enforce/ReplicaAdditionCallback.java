package com.peldavik.placement.enforce;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.NodeInfo;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.List;

/**
 * The replica on the device was added to the file metadata: takes the file's new descriptor the
 * metadata service answers (the device now stays in the stripe), fills the new replica from the
 * stripe's others and, once it holds the data, clears the stripe's catch-up mark and goes on with
 * the next correction.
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
        final List<NodeInfo> oldReplicas = NodeInfo.onDevices(task.context.getReplicaSet().getDeviceIdList());
        task.context.setStorageDescriptor(descriptor);
        task.deviceIds.add(deviceId);
        task.placementService.fill(descriptor, task.context.stripe.getSegmentOffset(), task.getStripeId(),
                task.executor, new PlacementCallback(task, () -> removeCatchUpRequired(oldReplicas)));
    }

    /** Every replica of the stripe holds its data now: the stripe no longer requires catch-up. */
    private void removeCatchUpRequired(List<NodeInfo> oldReplicas) {
        final ReplicaStripe stripe = task.context.stripe;
        task.metadataStore.removeCatchUpRequired(ByteString.copyFromUtf8(stripe.getVolumeId()), stripe.getFileId(),
                stripe.getSegmentOffset(), oldReplicas,
                NodeInfo.onDevices(task.context.getReplicaSet().getDeviceIdList()),
                new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(Object result) {
                        task.processNext();
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        task.handleError(error, "catch-up mark removal");
                    }
                });
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.handleError(error, "replica addition on device " + deviceId);
    }
}
