package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;

/**
 * One state transition of a maintenance task, recorded from the task's state before the
 * transition: the task it belongs to, the state it leaves and the state it enters, with the error
 * message of a failure, the state a service reported, or, for a task going back to the queue,
 * whether its progress starts over. Applying it to a copy of the state repeats the transition.
 */
public class TaskStateChange {
    private final String taskId;
    private final MAINTENANCEDATAMODEL$TaskState$State previousState;
    private final MAINTENANCEDATAMODEL$TaskState$State newState;
    private final String errorMessage;
    private final MAINTENANCEDATAMODEL$TaskState reportedState;
    /** For a requeued task: true when it starts over (retry), false when it resumes (preempt). */
    private final Boolean restart;

    private TaskStateChange(MAINTENANCEDATAMODEL$PersistentTaskState$Builder before,
            MAINTENANCEDATAMODEL$TaskState$State newState, String errorMessage,
            MAINTENANCEDATAMODEL$TaskState reportedState, Boolean restart) {
        this.taskId = before.getTaskDescriptor().getTaskId();
        this.previousState = before.getTaskState();
        this.newState = newState;
        this.errorMessage = errorMessage;
        this.reportedState = reportedState;
        this.restart = restart;
    }

    /** A transition into the given state. */
    public TaskStateChange(MAINTENANCEDATAMODEL$PersistentTaskState$Builder before,
            MAINTENANCEDATAMODEL$TaskState$State newState) {
        this(before, newState, null, null, null);
    }

    /** A transition into the given state, FAILED with this error message. */
    public TaskStateChange(MAINTENANCEDATAMODEL$PersistentTaskState$Builder before,
            MAINTENANCEDATAMODEL$TaskState$State newState, String errorMessage) {
        this(before, newState, errorMessage, null, null);
    }

    /** The state a service reported for the task. */
    public TaskStateChange(MAINTENANCEDATAMODEL$PersistentTaskState$Builder before,
            MAINTENANCEDATAMODEL$TaskState reportedState) {
        this(before, reportedState.getTaskState(), null, reportedState, null);
    }

    /**
     * The task goes back to the queue.
     *
     * @param restart true when it starts over, false when it resumes from its cursor.
     */
    public TaskStateChange(MAINTENANCEDATAMODEL$PersistentTaskState$Builder before, boolean restart) {
        this(before, MAINTENANCEDATAMODEL$TaskState$State.QUEUED, null, null, restart);
    }

    public String getTaskId() {
        return taskId;
    }

    public MAINTENANCEDATAMODEL$TaskState$State getPreviousState() {
        return previousState;
    }

    public MAINTENANCEDATAMODEL$TaskState$State getNewState() {
        return newState;
    }

    /** True when the transition changes nothing: same state and nothing reported or reset. */
    public boolean isEmpty() {
        return previousState == newState && errorMessage == null && reportedState == null
                && restart == null;
    }

    /** Whether the change belongs to the task with this descriptor. */
    public boolean matches(MAINTENANCEDATAMODEL$TaskDescriptor descriptor) {
        return taskId.equals(descriptor.getTaskId());
    }

    /** Repeats the transition on the given state. */
    public void applyTo(MAINTENANCEDATAMODEL$PersistentTaskState$Builder state) {
        if (reportedState != null) {
            state.setTaskProgress(reportedState.getProgress());
            if (reportedState.hasContinuationCursor()) {
                state.setContinuationCursor(reportedState.getContinuationCursor());
            }
        }
        if (errorMessage != null) {
            state.getTaskProgressBuilder().setErrorMessage(errorMessage);
        }
        if (restart != null) {
            state.clearRunningAtServiceUuid();
            if (restart) {
                state.clearTaskProgress().clearContinuationCursor().clearPreemptionCount();
            }
        }
        state.setTaskState(newState);
    }

    @Override
    public String toString() {
        return "task " + taskId + ": " + previousState + " -> " + newState
                + (errorMessage != null ? " (" + errorMessage + ")" : "");
    }
}
