/*
 * Continues a replica correction run: both a success and an error of the previous step call
 * processNext on the task reached through the owning DeviceRemovalCallback, so a failed step does
 * not stop the later corrections.
 */
package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Calls {@link ReplicaCorrectionTask#processNext()} once the previous correction finished, whether
 * it succeeded or failed.
 */
class ReplicaCorrectionCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final DeviceRemovalCallback owner;

    ReplicaCorrectionCallback(DeviceRemovalCallback owner) {
        this.owner = owner;
    }

    @Override
    public void onSuccess(Object result) {
        owner.task.processNext();
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        owner.task.processNext();
    }
}
