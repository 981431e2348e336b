package com.peldavik.d.replica;

import com.peldavik.foundation.PBRPCException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Adds a replica of the placement's stripe on a device: the metadata service adds the device to
 * the replica set, then the new replica is filled with the stripe's data from the others. The
 * {@link AddReplicaCallback} takes the outcome of that fill.
 */
class ReplicaAddition extends ResultHandler<MRCMANAGEMENT$AddReplicaResponse, RPC$RPCHeader$ErrorResponse> {

    final PlacementContext placement;
    final FileEntry fileEntry;
    final long deviceId;

    ReplicaAddition(PlacementContext placement, long deviceId) {
        this.placement = placement;
        this.fileEntry = placement.fileEntry;
        this.deviceId = deviceId;
    }

    void run() {
        placement.placementService.addReplica(placement.file.getVolumeId(), placement.file.getGlobalFileId(),
                placement.file.getSegmentOffset(), placement.file.getStripeId(), deviceId,
                placement.getReplicaSet().getVersion(), placement.clientOptions, this);
    }

    @Override
    public void onSuccess(final MRCMANAGEMENT$AddReplicaResponse response) {
        final AddReplicaCallback callback = new AddReplicaCallback(this, response);
        placement.storage.fill(response.getFileStorageDescriptor(), placement.file.getSegmentOffset(),
                placement.file.getStripeId(), placement.clientOptions,
                new ResultHandler<Object, RPC$RPCHeader$ErrorResponse>() {
                    @Override
                    public void onSuccess(Object filled) {
                        callback.succeed(null);
                    }

                    @Override
                    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
                        callback.fail(new PBRPCException(error));
                    }
                });
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        placement.abort(error);
    }

}
