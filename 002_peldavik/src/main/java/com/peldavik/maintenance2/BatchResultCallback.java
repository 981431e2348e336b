/*
 * Handles each reply in the tree-index batch loop of VolumeDirectoryUpdateTask. It adds the
 * reply's counts to the task, reports progress, and stores the last key as the checkpoint. It then
 * either finishes the task with no message or requests the next batch starting from that key.
 * Failures go to the task's handleError.
 */
package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.metadata.update.BatchUpdateResult;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class BatchResultCallback extends Callback<BatchUpdateResult, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    BatchResultCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(BatchUpdateResult batchResult) {
        owner.processedTreeEntries += batchResult.getProcessedCount();
        owner.correctedBackLinks += batchResult.getCorrectedBackLinkCount();
        // Progress is reported only for non-empty batches.
        if (batchResult.getProcessedCount() > 0) {
            final VolumeContext context = (VolumeContext) owner.taskContext.getProgress();
            context.reportProcessed(batchResult.getProcessedCount());
        }
        // save position for a later restart.
        owner.taskContext.getCheckpoint().setResumeKey(
                batchResult.getLastKey());
        // The checkpoint is written before the next batch is requested, so a restart resumes after
        // the last processed key.
        if(batchResult.isComplete()) {
            // technical finish of the task
            owner.taskListener.finish(null);
        } else {
            owner.processBatch(batchResult.getLastKey());
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
