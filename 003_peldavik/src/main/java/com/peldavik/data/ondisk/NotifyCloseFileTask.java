/*
 * Wraps a close notification for one file as an OperationTask. The constructor turns the handler
 * into the task's callback with an empty OperationContext. run then hands the capability, the
 * handler and the task's own context to StorageStage.notifyCloseFile. The task is keyed by the
 * file id and uses that id for nothing else.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** A close notification, queued: runs the stage operation on the device's stage thread. */
class NotifyCloseFileTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;

    NotifyCloseFileTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
    }

    @Override
    public void run() {
        stage.notifyCloseFile(capability, handler, getContext());
    }

    @Override
    public String getKey() {
        return fileId;
    }
}
