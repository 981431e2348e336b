package com.peldavik.maintenance.catchup;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Starts the scan once the volume configuration is loaded; files are visited in the order of
 * their ids.
 */
class CatchUpStartCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final CatchUpTask task;

    CatchUpStartCallback(CatchUpTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Object volumeConfig) {
        task.startScan(null);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        task.onRangeError(error);
    }
}
