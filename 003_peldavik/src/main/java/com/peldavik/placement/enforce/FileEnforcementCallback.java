/*
 * Passes one file's enforcement outcome to the EnforcePlacementTask: a success result, cast to
 * PlacementState, goes to processResult, and a failure, cast to an RPC error response, goes to
 * onError.
 */
package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Takes the outcome of one file's enforcement into the task. */
class FileEnforcementCallback extends ResultHandler {
    final EnforcePlacementTask task;

    FileEnforcementCallback(EnforcePlacementTask task) {
        this.task = task;
    }

    @Override
    public void onSuccess(Object result) {
        task.processResult((PlacementState) result);
    }

    @Override
    public void onFailure(Object error) {
        task.onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
