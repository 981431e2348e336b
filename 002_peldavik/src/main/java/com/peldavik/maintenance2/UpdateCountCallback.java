/*
 * Runs after the volume statistics request. It sets the progress total to twice the volume's file
 * count (500 files gives 1000), then fetches the layout version to continue the update. Failures
 * go to handleError.
 */
package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.maintenance.volume.VolumeContext;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class UpdateCountCallback extends Callback<SizeAndFileCount, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    UpdateCountCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(SizeAndFileCount fileCount) {
        final VolumeContext context = (VolumeContext) owner.taskContext.getProgress();
        context.getProgress().setFileCount(2L * fileCount.getFileCount());
        owner.fetchLayoutVersion();
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
