package com.peldavik.d.replica;

import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileEntry;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collections;

/**
 * Adds a replica of the placement's stripe on a device: the metadata service adds the device to
 * the replica set, then the new replica syncs the file's data from the others. The
 * {@link AddReplicaCallback} takes the outcome of that sync.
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
        placement.storage.copy(
                placement.narrowTo(response.getFileStorageDescriptor(), Collections.singletonList(deviceId)),
                placement.clientOptions, false, new ResultHandler<BatchResult, Void>() {
                    @Override
                    public void onSuccess(BatchResult result) {
                        // The batch holds the new replica alone.
                        if (result.getSuccessCount() > 0) {
                            callback.succeed(null);
                        } else {
                            callback.fail(result.getErrors().isEmpty()
                                    ? CopyRateLimiter.TARGET_UNAVAILABLE_ERROR : result.getErrors().get(0));
                        }
                    }
                });
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        placement.abort(error);
    }

}
