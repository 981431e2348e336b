/*
 * Lets the EnforcePlacementTask move past one file once the report call completes; a failure, cast
 * to an RPC error response, goes to onError instead.
 */
package com.peldavik.placement.enforce;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Moves on past a file once its replica failure has been reported. */
class FilePlacementCallback extends ResultHandler {
    final EnforcePlacementTask task;
    final PlacementFile file;

    FilePlacementCallback(EnforcePlacementTask task, PlacementFile file) {
        this.task = task;
        this.file = file;
    }

    @Override
    public void onSuccess(Object result) {
        // The result value is ignored; only the file held since construction tells the task where
        // to advance.
        task.advancePlacement(file);
    }

    @Override
    public void onFailure(Object error) {
        task.onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
