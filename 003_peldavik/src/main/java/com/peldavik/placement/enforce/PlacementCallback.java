/*
 * Handles the result of a placement copy in one of two modes, chosen by the constructor. Built
 * with a DescriptorCallback, it finishes that callback's FilePlacementEnforcer. Built with a
 * ReplicaCorrectionTask, it runs onComplete on success, and on failure marks the result
 * REPLICA_PLACING_FAILED and passes the error to the task.
 */
package com.peldavik.placement.enforce;

import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class PlacementCallback extends ResultHandler {
    final DescriptorCallback parent;

    /** Set instead of parent when a replica correction placed replicas: runs onComplete on success. */
    final ReplicaCorrectionTask task;
    final Runnable onComplete;

    /**
     * In this mode task is null, so onSuccess falls through to onCopied and errors fail the
     * enforcer's callback.
     */
    PlacementCallback(DescriptorCallback parent) {
        this.parent = parent;
        this.task = null;
        this.onComplete = null;
    }

    PlacementCallback(ReplicaCorrectionTask task, Runnable onComplete) {
        this.parent = null;
        this.task = task;
        this.onComplete = onComplete;
    }

    public void onCopied(BatchResult result) {
        // The BatchResult is not read; the enforcer's state is passed on as it is.
        parent.parent.callback.succeed(parent.parent.state);
    }
    
    public void onErrorResponse(RPC$RPCHeader$ErrorResponse errorResponse) {
        // The task mode is checked first because parent is null in that mode.
        if (task != null) {
            task.context.result = PlacementError.REPLICA_PLACING_FAILED;
            task.handleError(errorResponse, "replica placement");
            return;
        }
        parent.parent.callback.fail(errorResponse);
    }

    @Override
    public void onSuccess(Object result) {
        if (task != null) {
            onComplete.run();
            return;
        }
        onCopied((BatchResult) result);
    }

    @Override
    public void onFailure(Object error) {
        onErrorResponse((RPC$RPCHeader$ErrorResponse) error);
    }
}
