package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * The answer to a task stop request: applies the state the service ended the task in, and stops
 * the latency timer. A service that no longer knows the task or is not available holds it no
 * more, so the task is unlinked from it; another failed stop is logged and tried again by the
 * next pass of the stop handler.
 */
class StopTaskCallback extends ResultHandler<Object, Object> {
    private final StopTaskHandler owner;
    private final TaskId taskId;
    private final LatencyTimer timer;

    StopTaskCallback(StopTaskHandler owner, TaskId taskId, LatencyTimer timer) {
        this.owner = owner;
        this.taskId = taskId;
        this.timer = timer;
    }

    @Override
    public void onSuccess(Object state) {
        try {
            owner.applyStopResult(taskId, (MAINTENANCEDATAMODEL$TaskState) state);
        } finally {
            timer.stop();
        }
    }

    @Override
    public void onFailure(Object error) {
        timer.stop();
        RPC$ErrorType type = error instanceof RPC$RPCHeader$ErrorResponse
                ? ((RPC$RPCHeader$ErrorResponse) error).getErrorType() : null;
        if (type == RPC$ErrorType.ENTITY_NOT_FOUND || StopTaskHandler.ignorableErrors.contains(type)) {
            owner.applyStopResult(taskId, null);
            return;
        }
        Logging.logMessage(Logging.LEVEL_INFO, owner, "Stopping maintenance task '%s' failed: %s", taskId, error);
    }
}
