package com.peldavik.maintenance.catchup;

import com.peldavik.core.errors.ErrorClassifier;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Result of syncing the local replica of one volume. A retryable error is kept for the status and
 * the sync is started again; other outcomes end the volume job.
 */
class VolumeRemovedCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final DeviceCatchUpTask task;
    final String volumeUuid;
    final VolumeJob job;

    VolumeRemovedCallback(DeviceCatchUpTask task, String volumeUuid, VolumeJob job) {
        this.task = task;
        this.volumeUuid = volumeUuid;
        this.job = job;
    }

    @Override
    public void onSuccess(Object result) {
        job.handler.succeed(result);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        if (ErrorClassifier.isRetriable(error)) {
            job.lastError = error;
            task.startVolumeJob(volumeUuid, job);
        } else {
            job.handler.fail(error);
        }
    }
}
