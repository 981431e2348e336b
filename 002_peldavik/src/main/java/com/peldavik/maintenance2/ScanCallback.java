package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.metadata.update.BatchUpdateResult;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * One batch of the file metadata index scan. The scan goes on after the entries processed so far;
 * once it is complete the directory tree entries are rewritten.
 */
class ScanCallback extends Callback<BatchUpdateResult, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    ScanCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(BatchUpdateResult result) {
        owner.processedFileEntries += result.getProcessedCount();
        if (result.getProcessedCount() > 0) {
            ((VolumeContext) owner.taskContext.getProgress()).reportProcessed(result.getProcessedCount());
        }
        if (result.isComplete()) {
            owner.updateDirectoryEntries(owner.taskContext.getCheckpoint().getResumeKey());
        } else {
            owner.scanFromOffset(owner.processedFileEntries);
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
