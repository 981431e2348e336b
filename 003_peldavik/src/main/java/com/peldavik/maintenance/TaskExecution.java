/*
 * Tracks one maintenance task from scheduling to its end state, linking its state record, its
 * executor and a tracker, and keeping a gauge of task counts per type and state. The constructor
 * counts the task as scheduled, and run() registers this object as the executor's completion
 * listener. cancel, finish and abort each return early once the task is terminated; otherwise they
 * release the task and move its count to the new state.
 */
package com.peldavik.maintenance;

import com.peldavik.foundation.Clock;
import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

public class TaskExecution implements Task, TaskListener, Runnable{

    /**
     * Each state change subtracts one under the old label and adds one under the new, so for every
     * type and state the gauge holds the number of tasks currently there.
     */
    private static final Gauge taskCountMetric = new Gauge("/maintenance/task_count", Metrics$MetricDescription$Unit.NO_UNIT, "Gauge metric of tasks types and states, collected by the executing service");
    private static final String taskTypeLabel = "task-type=";
    private static final String taskStateLabel = "task-state=";

    private final TaskManager registry;
    private final TaskContext task;
    private final TaskExecutor2 executor;
    private final TaskExecutor tracker;

    public TaskExecution(TaskManager registry, TaskContext task, TaskExecutor2 executor, TaskExecutor tracker) {
        // Only checked when assertions are enabled.
        assert task.getState().getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED;
        this.registry = registry;
        this.task = task;
        this.executor = executor;
        this.tracker = tracker;
        recordStart(task);
    }

    @Override
    public void run() {
        executor.setListener(this);
    }

    @Override
    public void start() {
        // The label is read from the current state, so the old count must be removed before the
        // state changes; in the other order the new state would be decremented.
        recordEnd(task);
        task.getState().setRunning(Clock.now());
        recordStart(task);
        tracker.enableTask(task.getTaskDescriptor().getTaskId());
        tracker.executeIfEnabled(task.getTaskDescriptor().getTaskId(), this);
    }

    @Override
    public synchronized void cancel() {
        if (task.getState().isTerminated())
            return;

        releaseTask();

        recordEnd(task);
        task.getState().setCancelled(Clock.now());
        recordStart(task);
    }

    @Override
    public void abort(String errorMessage) {
        // Locks the registry before this object, whereas cancel and finish lock only this object.
        synchronized (registry) {
            synchronized (this) {
                if (task.getState().isTerminated())
                    return;

                // If the registry does not remove the task, it is neither released nor marked
                // aborted.
                if (registry.removeTask(task.getTaskDescriptor().getTaskId())) {
                    releaseTask();

                    recordEnd(task);
                    task.getState().setAborted(errorMessage, Clock.now());
                    recordStart(task);
                }
            }
        }
    }

    @Override
    public synchronized void finish(String errorMessage) {
        if (task.getState().isTerminated())
            return;

        releaseTask();

        recordEnd(task);
        if (errorMessage == null) {
            task.getState().setSucceeded(Clock.now());
        } else {
            task.getState().setFailed(errorMessage, Clock.now());
        }
        recordStart(task);
    }

    @Override
    public TaskContext getStatus() {
        return task;
    }

    @Override
    public TaskExecutor2 getProgress() {
        return executor;
    }

    private void releaseTask() {
        tracker.disableTask(task.getTaskDescriptor().getTaskId());
        executor.close();
    }

    // Counts the task under its current type and state
    private static void recordStart(TaskContext ctx) {
        taskCountMetric.add(taskLabel(ctx), 1);
    }

    // Removes the task from the count of its current type and state
    private static void recordEnd(TaskContext ctx) {
        taskCountMetric.add(taskLabel(ctx), -1);
    }

    /**
     * A task of type T in state RUNNING gives "task-type=T,task-state=RUNNING".
     */
    private static String taskLabel(TaskContext ctx) {
        return taskTypeLabel + ctx.getTaskDescriptor().getTaskType() + "," +
                taskStateLabel + ctx.getState().getTaskState();
    }
}
