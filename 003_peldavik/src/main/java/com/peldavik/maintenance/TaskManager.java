/*
 * Holds the running maintenance tasks in memory by id and carries out start, query and stop on
 * them. Starting creates a task through the TaskFactory once per id, starts it, records it and
 * registers it with the status page; stopping removes and cancels it. All operations synchronize
 * on the manager. Start, query and stop each record latency under their own label, stopping the
 * timer in a finally block so failed calls are measured too.
 */
package com.peldavik.maintenance;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.protobuf.ByteString;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.MetricDefinition;
import com.peldavik.monitoring.metrics.MetricTimer;
import com.peldavik.instrumentation.metrics.ThreadLock;
import com.peldavik.proto.MAINTENANCE$QueryTaskRequest;
import com.peldavik.proto.MAINTENANCE$StartTaskRequest;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.statuspage.TaskStatusPage;
import lombok.SneakyThrows;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TaskManager {

    private static final MetricDefinition LATENCY_METRIC = new MetricDefinition("/maintenance/interface/latency",
            "Total latency of maintenance interface operations", LatencyMetric.DEFAULT);

    private final TaskFactory taskFactory;
    private final TaskStatusPage executor;

    private final MetricTimer startTaskLatency;
    private final MetricTimer queryTaskLatency;
    private final MetricTimer stopTaskLatency;

    /**
     * Guarded by the synchronized methods; because this is a hash map, the all-tasks query returns
     * states in no set order.
     */
    private final Map<String, Task> tasksById;

    public TaskManager(TaskStatusPage executor, TaskFactory taskFactory) {
        this.taskFactory = taskFactory;
        this.executor = executor;
        tasksById = new HashMap<>();
        startTaskLatency = LATENCY_METRIC.forLabel("op=startTask");
        queryTaskLatency = LATENCY_METRIC.forLabel("op=queryTask");
        stopTaskLatency = LATENCY_METRIC.forLabel("op=stopTask");
    }

    public synchronized void startTask(MAINTENANCE$StartTaskRequest request) {
        final ThreadLock timer = startTaskLatency.start();
        try {
            // An unsupported type is rejected before the id lookup, even for an id that is already
            // running.
            Preconditions.checkArgument(taskFactory.getTaskTypes().contains(request.getTaskDescriptor().getTaskType()),
                    "Task type '" + request.getTaskDescriptor().getTaskType() + "' is not supported.");
            String id = request.getTaskDescriptor().getTaskId();
            // Proto strings read as empty when unset, so this catches a missing id with an
            // IllegalArgumentException.
            Preconditions.checkArgument(!request.getTaskDescriptor().getTaskId().isEmpty(),
                    "Task has no valid identifier.");

            // A repeated start for a known id leaves the running task untouched, and that
            // request's cursor and progress are ignored.
            Task task = tasksById.get(id);
            if (task == null) {
                task = createTask(request.getTaskDescriptor(), request.getContinuationCursor(), request.getContinuationProgress());
                assert task != null;
                // Started before it is stored or registered, so a task whose start throws is kept
                // nowhere.
                task.start();
                tasksById.put(id, task);
                executor.register(task);
            } else {
                // Checked only when assertions are enabled.
                assert task.getStatus().getTaskDescriptor().getTaskType() == request.getTaskDescriptor().getTaskType()
                        : "Task type changed during restart.";
            }
        } finally {
            timer.stop();
        }
    }

    public synchronized List<MAINTENANCEDATAMODEL$TaskState> queryTasks(MAINTENANCE$QueryTaskRequest request) {
        final ThreadLock timer = queryTaskLatency.start();
        try {

            final List<MAINTENANCEDATAMODEL$TaskState> result = Lists.newArrayList();
            // An empty id list means all tasks. An unknown id gets a state without task state, so
            // the states stay in the order of the ids.
            if (request.getTaskIdCount() > 0) {
                for (String id : request.getTaskIdList()) {
                    final Task task = tasksById.get(id);
                    result.add(task != null ? task.getStatus().getTaskState()
                            : MAINTENANCEDATAMODEL$TaskState.getDefaultInstance());
                }
            } else { // all tasks
                for (Task task : tasksById.values()) {
                    result.add(task.getStatus().getTaskState());
                }
            }
            return result;
        } finally {
            timer.stop();
        }
    }

    @SneakyThrows
    public synchronized MAINTENANCEDATAMODEL$TaskState stopTask(String id) {
        final ThreadLock timer = stopTaskLatency.start();
        try {
            // Removed before cancelling, so the id is gone even if cancel throws; an unknown id
            // raises ENTITY_NOT_FOUND, passed on undeclared by @SneakyThrows.
            final Task task = tasksById.remove(id);
            if (task == null) {
                throw new ErrorResponseException(RPC$ErrorType.ENTITY_NOT_FOUND, "task '%s' not found", id);
            }

            task.cancel();
            // The state is read after cancel has run.
            return task.getStatus().getTaskState();
        } finally {
            timer.stop();
        }
    }

    /**
     * Drops the id without cancelling the task or touching the status page, and returns whether
     * the id was held.
     */
    public synchronized boolean removeTask(String id) {
        return tasksById.remove(id) != null;
    }

    /**
     * Passes this manager to the factory, together with the continuation cursor and progress from
     * the start request.
     */
    private Task createTask(MAINTENANCEDATAMODEL$TaskDescriptor task, ByteString cursor, MAINTENANCEDATAMODEL$TaskProgress progress) {
        return taskFactory.createTask(this, task, cursor, progress);
    }
}
