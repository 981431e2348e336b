/*
 * Decides what follows one volume's catch-up: a success hands on to the next pending volume, and a
 * failure completes the whole task with a message. In both cases the job is first dropped from
 * volumeJobs.
 */
package com.peldavik.maintenance.catchup;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Ends one volume job: on success the next volume is started, a failure ends the whole task.
 */
class VolumeJobCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final DeviceCatchUpTask task;
    final String volumeUuid;

    VolumeJobCallback(DeviceCatchUpTask task, String volumeUuid) {
        this.task = task;
        this.volumeUuid = volumeUuid;
    }

    @Override
    public void onSuccess(Object result) {
        task.volumeJobs.remove(volumeUuid);
        task.startNextVolume();
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.volumeJobs.remove(volumeUuid);
        // The message names the volume along with the error's text and type.
        task.taskCallback.complete("Catch up of volume " + volumeUuid + " failed: " + error.getErrorMessage()
                + " / " + error.getErrorType());
    }
}
