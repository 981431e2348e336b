package com.peldavik.registry.database.maintenance;

import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;
import com.peldavik.registry.database.maintenance.scheduling.dispatch.TaskDispatcher;
import com.peldavik.registry.database.maintenance.tasks.client.ServiceClient;

/**
 * The answer to a task start request: stops the start latency timer, counts the request as
 * answered and records the service the task now runs at, so the update and stop handlers follow
 * it. A failed start is only logged; the task stays RUNNING without a service and is started
 * again by the next pass of the start handler.
 */
class CompletionHandler extends ResultHandler<Object, Object> {
    private final StartTaskHandler owner;
    private final TaskId taskId;
    private final LatencyTimer timer;
    private final TaskDispatcher dispatcher;

    CompletionHandler(StartTaskHandler owner, TaskId taskId, LatencyTimer timer, TaskDispatcher dispatcher) {
        this.owner = owner;
        this.taskId = taskId;
        this.timer = timer;
        this.dispatcher = dispatcher;
    }

    @Override
    public void onSuccess(Object result) {
        MaintenanceStats.outstandingRequests.decrement();
        timer.stop();
        if (!(dispatcher instanceof ServiceClient) || ((ServiceClient) dispatcher).getServiceUuid() == null) {
            return;
        }
        try (DatabaseTransaction txn = SystemStateProvider.getSnapshot()) {
            ManagedTask task = txn.getTask(taskId);
            if (task != null && !task.isTerminated() && !task.hasRunningService()) {
                task.setRunningAtServiceUuid(((ServiceClient) dispatcher).getServiceUuid());
                txn.commit();
            }
        } catch (Exception e) {
            Logging.logMessage(Logging.LEVEL_INFO, owner, "Recording the service of maintenance task '%s' failed: %s", taskId, e);
        }
    }

    @Override
    public void onFailure(Object error) {
        MaintenanceStats.outstandingRequests.decrement();
        timer.stop();
        Logging.logMessage(Logging.LEVEL_INFO, owner, "Starting maintenance task '%s' failed: %s", taskId, error);
    }
}
