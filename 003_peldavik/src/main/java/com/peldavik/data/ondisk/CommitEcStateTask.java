/*
 * Turns an EC state commit into a queued task. Every commit argument is stored unchanged, and run
 * forwards them to the stage's commitEcState together with the handler and the task's context. The
 * callback is built from the handler with an empty context. The file id is used only as the key.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** Committing the EC state, queued: runs the stage operation on the device's stage thread. */
class CommitEcStateTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;
    private final long newCommitId;
    private final boolean full;
    private final boolean lockWhileCommitting;
    private final int epoch;

    /**
     * The commit id, the full and lock flags and the epoch are passed to commitEcState in the same
     * order they arrive here.
     */
    CommitEcStateTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability, long newCommitId, boolean full, boolean lockWhileCommitting, int epoch) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
        this.newCommitId = newCommitId;
        this.full = full;
        this.lockWhileCommitting = lockWhileCommitting;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        stage.commitEcState(capability, newCommitId, full, lockWhileCommitting, epoch, handler, getContext());
    }

    @Override
    public String getKey() {
        // Uses the same file-id key as the close and delete-open tasks, and is always exclusive.
        return fileId;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }
}
