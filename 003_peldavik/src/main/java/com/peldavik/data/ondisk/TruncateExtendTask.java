/*
 * Queues a truncate that grows a file. The constructor turns the handler into the task's callback
 * with an empty context and keeps the object number, old end-of-file size, stripe width, new file
 * size, EC options and epoch. run forwards them, with the handler and the task's context, to
 * StorageStage.truncateExtend. The task is keyed by file id and declares itself exclusive, like
 * the other truncate tasks.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** A truncate that extends the file, queued: runs the stage operation on the device's stage thread. */
class TruncateExtendTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;
    private final long objectNumber;
    private final long oldEofSize;
    private final long stripeWidth;
    private final long newFileSize;
    private final EcOptions ecOptions;
    private final int epoch;

    TruncateExtendTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability, long objectNumber, long oldEofSize, long stripeWidth, long newFileSize, EcOptions ecOptions, int epoch) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
        this.objectNumber = objectNumber;
        this.oldEofSize = oldEofSize;
        this.stripeWidth = stripeWidth;
        this.newFileSize = newFileSize;
        this.ecOptions = ecOptions;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        stage.truncateExtend(capability, objectNumber, oldEofSize, stripeWidth, newFileSize, ecOptions, epoch, handler, getContext());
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
