package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Counts a deleted file once its placement has been verified against the restricted devices. */
class DeletedFileCallback extends ResultHandler {
    final EnforcePlacementTask task;
    final PlacementState result;

    DeletedFileCallback(EnforcePlacementTask task, PlacementState result) {
        this.task = task;
        this.result = result;
    }

    @Override
    public void onSuccess(Object verified) {
        task.processState(result);
    }

    @Override
    public void onFailure(Object error) {
        task.onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
