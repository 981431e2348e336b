package com.peldavik.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Set;

public interface TaskFactory {

    /**
     * TaskManager rejects a start request whose type is not in this set before createTask is
     * called.
     */
    Set<MAINTENANCEDATAMODEL$TaskType> getTaskTypes();

    /**
     * Constructs a new {@link Task}
     *
     * @param manager     task manager
     * @param task        task description
     * @param cursor      arbitrary persisted (by the factory) cursor
     * @param oldProgress any persisted progress
     * @return task instance
     */
    Task createTask(TaskManager manager, MAINTENANCEDATAMODEL$TaskDescriptor task,
            ByteString cursor, MAINTENANCEDATAMODEL$TaskProgress oldProgress);

}
