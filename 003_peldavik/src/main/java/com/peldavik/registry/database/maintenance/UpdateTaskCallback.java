/*
 * Handles the reply to one batch query of task states sent to a single service. The map given at
 * construction pairs each task id string sent to the service with the TaskId the owning handler
 * works with. On success every requested id is looked up in the reply: a reported state goes to
 * updateTaskState, and an id missing from the reply goes to finishTaskIfOwned, both with the
 * service's uuid. On failure no task is touched; the error is only logged. The latency timer is
 * stopped on both paths.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;

import java.util.Map;

/**
 * The task states a service reported: each reported state is applied to its task; a task the
 * service no longer knows is reset to scheduled, so it is started again.
 */
class UpdateTaskCallback extends ResultHandler<Map<String, MAINTENANCEDATAMODEL$TaskState>, Object> {
    private final UpdateTaskHandler owner;
    private final Map<String, TaskId> taskIds;
    private final String serviceUuid;
    private final LatencyTimer timer;

    UpdateTaskCallback(UpdateTaskHandler owner, Map<String, TaskId> taskIds, String serviceUuid,
            LatencyTimer timer) {
        this.owner = owner;
        this.taskIds = taskIds;
        this.serviceUuid = serviceUuid;
        this.timer = timer;
    }

    @Override
    public void onSuccess(Map<String, MAINTENANCEDATAMODEL$TaskState> states) {
        try {
            // Iterates the requested ids, not the reply, so a task the service left out is still
            // handled; reply entries for ids never asked about are ignored.
            for (Map.Entry<String, TaskId> entry : taskIds.entrySet()) {
                MAINTENANCEDATAMODEL$TaskState state = states.get(entry.getKey());
                if (state != null) {
                    owner.updateTaskState(entry.getValue(), state, serviceUuid);
                } else {
                    // ServiceClient.fetchTaskStates leaves out tasks that have no state, so a
                    // missing entry means the service does not know the task.
                    owner.finishTaskIfOwned(entry.getValue(), serviceUuid);
                }
            }
        } finally {
            // In finally so the timer stops even when applying a state throws.
            timer.stop();
        }
    }

    @Override
    public void onFailure(Object error) {
        timer.stop();
        Logging.logMessage(Logging.LEVEL_INFO, owner, "Fetching the states of maintenance tasks %s from %s failed: %s",
                taskIds.values(), serviceUuid, error);
    }
}
