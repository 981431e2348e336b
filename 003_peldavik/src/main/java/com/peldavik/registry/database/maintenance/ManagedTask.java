package com.peldavik.registry.database.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.foundation.TimeSync;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$Builder;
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

    /** A new QUEUED task with pending state, as {@link MaintenanceTask#create}, to be saved. */
    public static ManagedTask create(TaskId key, MAINTENANCEDATAMODEL$TaskDescriptor$Builder descriptor,
            MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType ownerType) {
        descriptor.setTaskId(key.toString()).setSubmissionTimeMs(TimeSync.getMicros());
        return new ManagedTask(key, MAINTENANCEDATAMODEL$PersistentTaskState.newBuilder()
                .setTaskDescriptor(descriptor)
                .setOwnerType(ownerType)
                .setTaskState(MAINTENANCEDATAMODEL$TaskState$State.QUEUED));
    }

    private ManagedTask(TaskId key, MAINTENANCEDATAMODEL$PersistentTaskState$Builder state) {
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
