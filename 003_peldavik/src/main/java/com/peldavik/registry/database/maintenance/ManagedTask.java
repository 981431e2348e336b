package com.peldavik.registry.database.maintenance;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;

/**
 * A maintenance task loaded for change by the task handlers, which may reset it to scheduled,
 * clear its service and cancel it.
 */
public class ManagedTask extends MaintenanceTask {
    public ManagedTask(TaskId key, MAINTENANCEDATAMODEL$PersistentTaskState state) {
        super(key, state);
    }

    @Override
    public TaskStateChange resetToScheduled() {
        return super.resetToScheduled();
    }

    @Override
    public void clearRunningUuidIfScheduled() {
        super.clearRunningUuidIfScheduled();
    }

    /**
     * Marks a canceling task as canceled, with the given reason or, for null, without one. A
     * task that is already terminated is left as it is and null is returned.
     */
    public TaskStateChange markCanceled(MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason reason) {
        if (isTerminated()) {
            return null;
        }
        if (reason != null) {
            setSchedulingReason(reason);
        }
        return applyState(MAINTENANCEDATAMODEL$TaskState.newBuilder()
                .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.CANCELED)
                .setProgress(getTaskProgress())
                .build());
    }
}
