package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.task.progress.BaseTaskProgress;

/**
 * The descriptor, progress and lifecycle state of one task on the executing service. A plain
 * context has no private blob; {@link BlobBackedTask} adds one.
 */
public class TaskContext implements MaintenanceTask {
    private final MAINTENANCEDATAMODEL$TaskDescriptor descriptor;
    private final BaseTaskProgress progress;
    private final State state = new State();
    private PayloadBlob checkpoint;

    public TaskContext(MAINTENANCEDATAMODEL$TaskDescriptor descriptor, BaseTaskProgress progress) {
        this.descriptor = descriptor;
        this.progress = progress;
    }

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor getTaskDescriptor() {
        return descriptor;
    }

    @Override
    public BaseTaskProgress getProgress() {
        return progress;
    }

    public Object getHandle() {
        return this;
    }

    /**
     * The resume position of the task. A blob-backed task keeps it in its blob; a plain context
     * keeps it in memory only.
     */
    @Override
    public synchronized PayloadBlob getCheckpoint() {
        if (checkpoint == null) {
            checkpoint = new PayloadBlob(ByteString.EMPTY);
        }
        return checkpoint;
    }

    public State getState() {
        return state;
    }

    /** Serialized private state stored as continuation cursor; empty for a plain context. */
    public ByteString serialize() {
        return ByteString.EMPTY;
    }

    /** The state reported to the registry: lifecycle state, progress and continuation cursor. */
    public MAINTENANCEDATAMODEL$TaskState getTaskState() {
        return MAINTENANCEDATAMODEL$TaskState.newBuilder()
                .setTaskState(state.getTaskState())
                .setProgress(progress.buildProgress())
                .setContinuationCursor(serialize())
                .build();
    }

    /** Lifecycle of the task; every transition also stamps the progress. */
    public class State {
        private volatile MAINTENANCEDATAMODEL$TaskState$State taskState = MAINTENANCEDATAMODEL$TaskState$State.SCHEDULED;

        public MAINTENANCEDATAMODEL$TaskState$State getTaskState() {
            return taskState;
        }

        public boolean isTerminated() {
            return taskState == MAINTENANCEDATAMODEL$TaskState$State.FINISHED
                    || taskState == MAINTENANCEDATAMODEL$TaskState$State.FAILED
                    || taskState == MAINTENANCEDATAMODEL$TaskState$State.CANCELED;
        }

        public synchronized void setRunning(long nowMs) {
            taskState = MAINTENANCEDATAMODEL$TaskState$State.RUNNING;
            progress.markStarted(nowMs);
        }

        public synchronized void setSucceeded(long nowMs) {
            end(MAINTENANCEDATAMODEL$TaskState$State.FINISHED, null, nowMs);
        }

        public synchronized void setFailed(String errorMessage, long nowMs) {
            end(MAINTENANCEDATAMODEL$TaskState$State.FAILED, errorMessage, nowMs);
        }

        /** An aborted task is reported as failed with the abort reason. */
        public synchronized void setAborted(String errorMessage, long nowMs) {
            end(MAINTENANCEDATAMODEL$TaskState$State.FAILED, errorMessage, nowMs);
        }

        public synchronized void setCancelled(long nowMs) {
            end(MAINTENANCEDATAMODEL$TaskState$State.CANCELED, null, nowMs);
        }

        private void end(MAINTENANCEDATAMODEL$TaskState$State newState, String errorMessage, long nowMs) {
            taskState = newState;
            progress.markEnded(errorMessage, nowMs);
        }
    }
}
