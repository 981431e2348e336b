/*
 * Queues storing a primary epoch for a file. The constructor turns the handler into the task's
 * callback with an empty context, and run passes the capability, epoch, handler and the task's
 * context to StorageStage.setPrimaryEpoch. The task is keyed by file id and declares itself
 * exclusive, as the truncate tasks do; the sync, close-notify and read tasks don't override
 * isExclusive.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** Storing a primary epoch, queued: runs the stage operation on the device's stage thread. */
class SetPrimaryEpochTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;
    private final int epoch;

    SetPrimaryEpochTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability, int epoch) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        stage.setPrimaryEpoch(capability, epoch, handler, getContext());
    }

    @Override
    public String getKey() {
        return fileId;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
