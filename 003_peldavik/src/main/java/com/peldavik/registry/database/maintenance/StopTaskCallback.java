package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;

/**
 * The answer to a task stop request: stops the latency timer. The state the service ends the task
 * in reaches the task through the state updates of the {@link UpdateTaskHandler}; a failed stop
 * is logged and tried again by the next pass of the stop handler.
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
        timer.stop();
        Logging.logMessage(7, owner, "Maintenance task '%s' stopped: %s", taskId, state);
    }

    @Override
    public void onFailure(Object error) {
        timer.stop();
        Logging.logMessage(6, owner, "Stopping maintenance task '%s' failed: %s", taskId, error);
    }
}
