/*
 * Queues a request for a file's EC state. When the task runs, the stored capability, full flag and
 * epoch go to the stage's getEcState together with the response handler and the task's context.
 * The queue key is the file id.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** Reading the EC state, queued: runs the stage operation on the device's stage thread. */
class GetEcStateTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;
    private final boolean full;
    private final int epoch;

    GetEcStateTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability, boolean full, int epoch) {
        // The superclass receives a callback built from the handler with an empty context. run
        // instead gives the stage the handler itself and the context read by getContext at run
        // time.
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
        this.full = full;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        stage.getEcState(capability, full, epoch, handler, getContext());
    }

    @Override
    public String getKey() {
        return fileId;
    }
}
