package com.peldavik.maintenance.catchup;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Receives the volumes held by the device and starts the first volume jobs, at most
 * maxConcurrent of them. A device without volumes completes the task at once.
 */
class DeviceLookupCallback extends ResultHandler<Collection<String>, RPC$RPCHeader$ErrorResponse> {
    final DeviceCatchUpTask task;

    DeviceLookupCallback(DeviceCatchUpTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Collection<String> volumes) {
        List<String> pending = volumes == null ? new ArrayList<>() : new ArrayList<>(volumes);
        task.pendingVolumes = pending;
        if (pending.isEmpty()) {
            task.taskCallback.complete(null);
            return;
        }
        int jobs = Math.max(1, Math.min(task.maxConcurrent, pending.size()));
        // startNextVolume frees one slot before taking it again, so each call starts one job.
        task.activeCount = jobs;
        for (int i = 0; i < jobs; i++) {
            task.startNextVolume();
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.taskCallback.complete("Listing the volumes of the device failed: " + error.getErrorMessage()
                + " / " + error.getErrorType());
    }
}
