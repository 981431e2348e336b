/*
 * Undoes the outstanding-request count once a task state request returns, whether with a state or
 * an error. `onResult` and `onError` cast the untyped result and forward it to the typed handlers.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Callback for a task state request to a maintenance service.
 */
class StartTaskCallback extends ResultHandler {
    final StartTaskHandler owner;
    StartTaskCallback(StartTaskHandler handler) {
        owner = handler;
    }

    public void onStateReceived(MAINTENANCEDATAMODEL$TaskState state) {
        MaintenanceStats.outstandingRequests.decrement();
    }

    public void onErrorResponse(RPC$RPCHeader$ErrorResponse e) {
        MaintenanceStats.outstandingRequests.decrement();
    }

    /**
     * If the result is not a `TaskState`, the cast throws before the counter is decremented.
     */
    @Override
    public void onResult(Object o) {
        onStateReceived((MAINTENANCEDATAMODEL$TaskState) o);
    }

    @Override
    public void onError(Object o) {
        onErrorResponse((RPC$RPCHeader$ErrorResponse) o);
    }
}
