package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;

/**
 * The answer to a task start request: stops the start latency timer and counts the request as
 * answered. A failed start is only logged; the task stays RUNNING without a service and is
 * started again by the next pass of the start handler.
 */
class CompletionHandler extends ResultHandler<Object, Object> {
    private final StartTaskHandler owner;
    private final TaskId taskId;
    private final LatencyTimer timer;

    CompletionHandler(StartTaskHandler owner, TaskId taskId, LatencyTimer timer) {
        this.owner = owner;
        this.taskId = taskId;
        this.timer = timer;
    }

    @Override
    public void onSuccess(Object result) {
        MaintenanceStats.outstandingRequests.decrement();
        timer.stop();
    }

    @Override
    public void onFailure(Object error) {
        MaintenanceStats.outstandingRequests.decrement();
        timer.stop();
        Logging.logMessage(6, owner, "Starting maintenance task '%s' failed: %s", taskId, error);
    }
}
