/*
 * Queues one change of an object's EC commit id. The constructor captures the arguments, and run
 * hands them to the stage's localUpdateEcObjectCommitId. expectedCommitId is the id to move from
 * and the EC options' commit id is the id to move to. The task handler goes to OperationTask,
 * while the result goes to handler through ResponseHandler.fromCallback.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.ResultHandler;

/**
 * Moves an EC object from the expected commit id to the commit id of the EC options, on the
 * device's stage thread.
 */
class UpdateEcObjectTask extends OperationTask {
    private final StorageStage stage;
    private final CapabilityRequest capability;
    private final long objectNumber;
    private final long oldEofSize;
    private final ResultHandler handler;
    private final long expectedCommitId;
    private final EcOptions ecOptions;

    UpdateEcObjectTask(StorageStage stage, ResultHandler taskHandler, CapabilityRequest capability,
            long objectNumber, long oldEofSize, ResultHandler handler, long expectedCommitId,
            EcOptions ecOptions) {
        super(taskHandler);
        this.stage = stage;
        this.capability = capability;
        this.objectNumber = objectNumber;
        this.oldEofSize = oldEofSize;
        this.handler = handler;
        this.expectedCommitId = expectedCommitId;
        this.ecOptions = ecOptions;
    }

    @Override
    public void run() {
        stage.localUpdateEcObjectCommitId(capability, objectNumber, expectedCommitId, oldEofSize,
                ecOptions.getCommitId(), 0, ResponseHandler.fromCallback(handler), getContext());
    }

    /**
     * Uses the file id as the task key, the same key WriteTask uses, so both kinds of task on one
     * file share a key.
     */
    @Override
    public String getKey() {
        return capability.getFileId();
    }
}
