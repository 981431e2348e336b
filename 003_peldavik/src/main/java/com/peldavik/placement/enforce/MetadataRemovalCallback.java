package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * A replica was removed from the file metadata only (METADATA_DELETE): the stripe's set loses the
 * device (the metadata service answers nothing) and the task goes on with the next correction.
 */
class MetadataRemovalCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final ReplicaCorrectionTask task;
    final long deviceId;

    MetadataRemovalCallback(ReplicaCorrectionTask task, long deviceId) {
        this.task = task;
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(Object unused) {
        task.metadataDeleteCounter.increment();
        task.context.removeDevice(deviceId);
        task.processNext();
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.handleError(error, "metadata replica removal");
    }
}
