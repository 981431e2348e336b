package com.peldavik.webconsole.rollout;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskFactory;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.maintenance.Task;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance.rollout.ProgressAdapter;
import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class RolloutTaskFactory implements TaskFactory {

    /**
     * Unmodifiable because getTaskTypes hands out this shared set directly;
     * RELEASE_ROLLOUT is the only type.
     */
    private final static Set taskTypes = Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));

    private final TaskExecutor services;

    public RolloutTaskFactory(TaskExecutor services) {
        this.services = services;
    }

    @Override
    public Set getTaskTypes() {
        return taskTypes;
    }

    @Override
    public Task createTask(TaskManager taskManager, MAINTENANCEDATAMODEL$TaskDescriptor
            taskDescriptor, ByteString privateTaskData, MAINTENANCEDATAMODEL$TaskProgress progress) {
        // Keep in step with taskTypes; a listed type without a case here ends in the exception
        // below.
        switch (taskDescriptor.getTaskType()) {
            case RELEASE_ROLLOUT:
                // One TaskContext instance serves as the task's source and is wrapped by the
                // observer, so both share the ProgressAdapter built from the given progress.
                TaskContext taskSource = new TaskContext(taskDescriptor, new ProgressAdapter(progress));
                ReleaseRolloutTask taskObserver = new ReleaseRolloutTask(taskSource);
                return new TaskExecution(taskManager, taskSource, taskObserver, services);
        }
        // Only reached for task types this factory does not handle
        assert !getTaskTypes().contains(taskDescriptor.getTaskType());
        throw new UnsupportedOperationException();
    }
}
