package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;


/** Starts the placement once the volume's metadata layout is known; files go by file id. */
class MetadataLayoutCallback extends ResultHandler {
    final EnforcePlacementTask task;

    MetadataLayoutCallback(EnforcePlacementTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Object layoutVersion) {
        // The pool holds the files' keys, their file ids, in their natural order.
        task.startPlacement(null);
    }

    @Override
    public void onFailure(Object error) {
        task.onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
