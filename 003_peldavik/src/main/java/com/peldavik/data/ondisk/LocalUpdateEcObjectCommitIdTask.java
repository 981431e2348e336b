/*
 * Queues an update of one EC object's commit id. run hands the stage the capability, object
 * number, expected current commit id and block offset, new commit id and epoch, along with the
 * handler and the task's context. The queue key is the file id, and the sub-shard is the shard
 * given by the caller rather than the object number.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** Updating an object commit id, queued: runs the stage operation on the device's stage thread. */
class LocalUpdateEcObjectCommitIdTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final long shard;
    private final CapabilityRequest capability;
    private final long objectNumber;
    private final long expectedCurrentCommitId;
    private final long expectedCurrentBlockOffset;
    private final long newCommitId;
    private final int epoch;

    LocalUpdateEcObjectCommitIdTask(StorageStage stage, String fileId, long shard, ResponseHandler handler, CapabilityRequest capability, long objectNumber, long expectedCurrentCommitId, long expectedCurrentBlockOffset, long newCommitId, int epoch) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.shard = shard;
        this.capability = capability;
        this.objectNumber = objectNumber;
        this.expectedCurrentCommitId = expectedCurrentCommitId;
        this.expectedCurrentBlockOffset = expectedCurrentBlockOffset;
        this.newCommitId = newCommitId;
        this.epoch = epoch;
    }

    @Override
    public void run() {
        // expectedCurrentCommitId, expectedCurrentBlockOffset and newCommitId are adjacent longs,
        // so only the order of this call keeps them apart; a swap would compile.
        stage.localUpdateEcObjectCommitId(capability, objectNumber, expectedCurrentCommitId, expectedCurrentBlockOffset, newCommitId, epoch, handler, getContext());
    }

    @Override
    public String getKey() {
        return fileId;
    }

    @Override
    public long getSubShard() {
        return shard;
    }
}
