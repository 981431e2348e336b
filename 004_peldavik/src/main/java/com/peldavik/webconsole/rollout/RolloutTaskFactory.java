package com.peldavik.webconsole.rollout;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.Services;
import com.peldavik.maintenance.MaintenanceTaskFactory;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.MaintenanceTask;
import com.peldavik.maintenance.TaskSource;
import com.peldavik.maintenance.RolloutTask;
import com.peldavik.maintenance.rollout.ProgressTracker;
import com.peldavik.maintenance.tracking.TaskObserver;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class RolloutTaskFactory implements MaintenanceTaskFactory {

    /**
     * Unmodifiable because getSupportedTaskTypes hands out this shared set directly;
     * RELEASE_ROLLOUT is the only type.
     */
    private final static Set taskTypes = Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));

    private final Services services;

    public RolloutTaskFactory(Services services) {
        this.services = services;
    }

    @Override
    public Set getSupportedTaskTypes() {
        return taskTypes;
    }

    @Override
    public MaintenanceTask createTask(TaskContext taskContext, MAINTENANCEDATAMODEL$TaskDescriptor
            taskDescriptor, ByteString privateTaskData, MAINTENANCEDATAMODEL$TaskProgress progress) {
        // Keep in step with taskTypes; a listed type without a case here ends in the exception
        // below.
        switch (taskDescriptor.getTaskType()) {
            case RELEASE_ROLLOUT:
                // One TaskSource instance serves as the task's source and is wrapped by the
                // observer, so both share the ProgressTracker built from the given progress.
                TaskSource motoTask = new TaskSource(taskDescriptor, new ProgressTracker(progress));
                TaskSource taskSource = motoTask;
                TaskObserver taskObserver = new TaskObserver(motoTask);
                return new RolloutTask(taskContext, taskSource, taskObserver, services);
        }
        // Only reached for task types this factory does not handle
        assert !getSupportedTaskTypes().contains(taskDescriptor.getTaskType());
        throw new UnsupportedOperationException();
    }
}
