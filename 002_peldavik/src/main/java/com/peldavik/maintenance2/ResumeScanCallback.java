package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.metadata.update.BatchUpdateResult;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * One batch of the second pass over the directory tree, which picks up entries changed during the
 * first pass. When it is complete the new layout version is recorded.
 */
class ResumeScanCallback extends Callback<BatchUpdateResult, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    ResumeScanCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(BatchUpdateResult result) {
        owner.secondPassEntries += result.getProcessedCount();
        owner.correctedBackLinks += result.getCorrectedBackLinkCount();
        if (result.isComplete()) {
            owner.markLayoutUpdated();
        } else {
            owner.resumeScan();
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
