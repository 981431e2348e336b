/*
 * Turns the deletion of an open file into a queued task. Run hands the capability, the handler and
 * the task's context to the stage's deleteOpenFile, and the callback comes from the handler with
 * an empty context.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** Deleting an open file, queued: runs the stage operation on the device's stage thread. */
class DeleteOpenFileTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;

    DeleteOpenFileTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
    }

    @Override
    public void run() {
        // The file id does not reach the stage; it serves only as the key.
        stage.deleteOpenFile(capability, handler, getContext());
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
