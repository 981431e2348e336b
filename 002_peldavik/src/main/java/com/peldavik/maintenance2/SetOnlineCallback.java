/*
 * Final callback of the volume update. On success it records the volume as ONLINE on the task and
 * finishes with no error message; on failure it defers to the task's handleError.
 */
package com.peldavik.maintenance2;

import com.peldavik.foundation.async.Callback;
import com.peldavik.proto.MRCMANAGEMENT;
import com.peldavik.proto.MRCMANAGEMENT$VolumeMode;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SetOnlineCallback extends Callback<Void, RPC$RPCHeader$ErrorResponse> {
    final VolumeDirectoryUpdateTask owner;

    SetOnlineCallback(final VolumeDirectoryUpdateTask owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Void aVoid) {
        // The mode is set before finishing, so getStatus reports ONLINE once the task has ended.
        owner.volumeMode = MRCMANAGEMENT$VolumeMode.ONLINE;
        // technical finish of the task
        owner.taskListener.finish(null);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        owner.handleError(error);
    }
}
