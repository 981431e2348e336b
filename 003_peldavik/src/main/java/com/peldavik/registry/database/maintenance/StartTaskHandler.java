/*
 * Starts scheduled maintenance tasks one at a time, reading each from its own snapshot
 * transaction. A task is skipped if it is missing, if `TaskGenerators` supports its type, if it is
 * not in a startable state without a service, or if it still has unfinished sub-tasks. Otherwise a
 * SCHEDULED task is first marked RUNNING and committed, then the task's dispatcher is asked to
 * start it. Each task's latency timer is stopped on every skip or non-fatal error; otherwise it
 * passes to the completion handler.
 */
package com.peldavik.registry.database.maintenance;

import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.maintenance.TaskId;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.registry.database.maintenance.scheduling.dispatch.TaskDispatcher;
import com.peldavik.registry.database.maintenance.TaskStore;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Handles scheduled tasks.
 */
public class StartTaskHandler implements TaskHandler {
    private static final LatencyMetric startLatencyMetric =
            new LatencyMetric("/maintenance/start_task/latency",
                    "Latency for starting a maintenance task.", LatencyMetric.DEFAULT_BUCKETS);

    /**
     * RUNNING is included so that a running task with no service attached can be dispatched again.
     */
    private static final Set startableStates =
            Collections.unmodifiableSet(
                    EnumSet.of(MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED,
                            MAINTENANCEDATAMODEL$TaskState$State.RUNNING));
    private static final String metricQualifier = "handler=StartTaskHandler";
    private final TaskStore store;

    public StartTaskHandler(TaskStore taskStore) {
        this.store = taskStore;
    }

    @Override
    public String getMetricQualifier() {
        return metricQualifier;
    }

    @Override
    public boolean matches(MaintenanceTask task) throws ErrorResponseException {
        // Both conditions must hold. For example, a RUNNING task that already has a service UUID
        // does not match.
        return startableStates.contains(task.getTaskState()) &&
                !task.hasRunningService();
    }

    @Override
    public void handleTasks(List<TaskId> scheduledTasks) throws ErrorResponseException {
        for (TaskId key : scheduledTasks) {
            LatencyTimer timer = startLatencyMetric.start();
            // Try-with-resources closes each task's snapshot at the end of its iteration,
            // including on `continue`.
            try (DatabaseTransaction snapshotTransaction =
                         SystemStateProvider.getSnapshot()) {
                MaintenanceTask task = snapshotTransaction.getTask(key);
                if (task == null) {
                    timer.stop();
                    continue;
                }

                if (TaskGenerators.isSupported(task.getTaskType())) {
                    timer.stop();
                    continue;
                }
                if (!matches(task)) {
                    timer.stop();
                    continue;
                }

                // Only a task that has not started waits for its sub-tasks; `isCompletedSubTask`
                // judges each one.
                if (!task.isStarted()) {
                    List<com.peldavik.d.model.MaintenanceTask> subTasks =
                            snapshotTransaction.getSubTasks(task.getKey());
                    boolean hasActiveSubtask = false;
                    for (com.peldavik.d.model.MaintenanceTask subTask : subTasks) {
                        if (!task.isCompletedSubTask(subTask)) {
                            hasActiveSubtask = true;
                            break;
                        }
                    }
                    // Do not start the task while any of its subtasks is unfinished.
                    if (hasActiveSubtask) {
                        timer.stop();
                        continue;
                    }
                }

                // Scheduled tasks are marked as running before they are dispatched.
                if (task.isScheduled()) {
                    // The RUNNING state and begin timestamp are committed before dispatch. A
                    // RUNNING task that matched skips this step and is re-sent with its existing
                    // progress and cursor.
                    snapshotTransaction.applyChange(task, task.markRunning());
                    snapshotTransaction.commit();
                }

                assert task.getEndTimestampMs() == 0 : task;
                TaskDispatcher dispatcher = store.getDispatcher(task.getKey());
                // The counter is raised just before the asynchronous request.
                MaintenanceStats.outstandingRequests.increment();
                dispatcher.startTask(task.getTaskDescriptor(), task.getContinuationCursor(),
                        task.getTaskProgress(), createCompletionCallback(key, timer, dispatcher));
            } catch (ErrorResponseException e) {
                // A fatal error aborts the whole batch, leaving the remaining ids unhandled. Any
                // other error is logged and the loop moves on.
                if (ReadTransaction.isFatal(e)) {
                    throw e;
                }
                Logging.logMessage(Logging.LEVEL_INFO, this, "Starting maintenance task '%s' failed because %s", key, e);
                timer.stop();
            }
        }
    }

    private ResultHandler createCompletionCallback(TaskId taskId, LatencyTimer timer,
            TaskDispatcher dispatcher) {
        return new CompletionHandler(this, taskId, timer, dispatcher);
    }

    /**
     * Raises the outstanding-request counter and asks the service's dispatcher for the task state.
     * `StartTaskCallback` decrements the counter on either outcome.
     */
    private void dispatchStart(String taskId, TaskId taskKey) {
        MaintenanceStats.outstandingRequests.increment();
        store.getDispatcherForService(taskId).requestTaskState(taskKey.toString(),
                new StartTaskCallback(this));
    }
}
