/*
 * Queues a truncate together with its truncate log for one file. The constructor turns the handler
 * into the task's callback with an empty context and keeps the truncate record, log, EC options
 * and epoch. run forwards them, with the handler and the task's context, to
 * StorageStage.truncateAndSaveLog. The task is keyed by file id and declares itself exclusive.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.proto.STORAGESERVICEREPLICATION$TruncateRecord;

import java.util.List;

/** A truncate with its truncate log, queued: runs the stage operation on the device's stage thread. */
class TruncateAndSaveLogTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;
    private final STORAGESERVICEREPLICATION$TruncateRecord truncation;
    /**
     * A raw List that is handed to the stage as given and not read here.
     */
    private final List truncateLog;
    private final EcOptions ecOptions;
    private final int epoch;

    TruncateAndSaveLogTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability, STORAGESERVICEREPLICATION$TruncateRecord truncation, List truncateLog, EcOptions ecOptions, int epoch) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
        this.truncation = truncation;
        this.truncateLog = truncateLog;
        this.ecOptions = ecOptions;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        stage.truncateAndSaveLog(capability, truncation, truncateLog, ecOptions, epoch, handler, getContext());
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
