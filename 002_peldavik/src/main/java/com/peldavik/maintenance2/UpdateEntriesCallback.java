package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.metadata.update.BatchUpdateResult;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * One batch of rewritten directory tree entries. The last key is saved so a restart continues
 * there; once all entries are rewritten the second pass starts.
 */
class UpdateEntriesCallback extends Callback<BatchUpdateResult, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    UpdateEntriesCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(BatchUpdateResult result) {
        owner.processedTreeEntries += result.getProcessedCount();
        owner.correctedBackLinks += result.getCorrectedBackLinkCount();
        if (result.getProcessedCount() > 0) {
            ((VolumeContext) owner.taskContext.getProgress()).reportProcessed(result.getProcessedCount());
        }
        owner.taskContext.getCheckpoint().setResumeKey(result.getLastKey());
        if (result.isComplete()) {
            owner.resumeScan();
        } else {
            owner.updateDirectoryEntries(result.getLastKey());
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
