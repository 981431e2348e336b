package com.peldavik.core.model;

import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.List;

/** A maintenance task as the task scheduler sees it: its identity, priority and scheduling state. */
public interface TaskEntity {
    TaskId getKey();

    MAINTENANCEDATAMODEL$TaskType getTaskType();

    MAINTENANCEDATAMODEL$TaskState$State getTaskState();

    /** Why the task was last scheduled, canceled or preempted; null if never. */
    MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason getLatestSchedulingReason();

    /** The device or volume the task works on. */
    Object getTargetId();

    /** The volume UUIDs the task is restricted to. */
    List<String> getRestrictToVolumesList();

    int getTaskPriority();

    long getSubmissionTimeMs();

    boolean isQueued();

    boolean isScheduled();

    boolean isDispatched();

    boolean isStarted();

    boolean isCanceling();

    boolean isPreempting();

    /** A root task without a device of its own. */
    boolean isDetached();

    boolean isHealthManagerOwned();
}
