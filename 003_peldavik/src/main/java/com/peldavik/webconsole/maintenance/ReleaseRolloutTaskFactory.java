/*
 * Builds runnable tasks for the release rollout type only. createTask wraps the descriptor and
 * stored progress in one TaskContext, builds a ReleaseRolloutTask on it, and returns a
 * TaskExecution that joins the manager, that context, the task and the executor given at
 * construction.
 */
package com.peldavik.webconsole.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.Task;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskFactory;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.maintenance.rollout.ProgressAdapter;
import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class ReleaseRolloutTaskFactory implements TaskFactory {
    /**
     * Passed unchanged to every TaskExecution this factory creates.
     */
    private final TaskExecutor context;
    
    public ReleaseRolloutTaskFactory(TaskExecutor context) {
        this.context = context;
    }
    
    /**
     * Unmodifiable, so callers of getTaskTypes cannot change which types the factory claims.
     */
    private static final Set supportedTaskTypes = Collections.unmodifiableSet(
        EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT)
    );

    @Override
    public Set getTaskTypes() {
        return supportedTaskTypes;
    }

    @Override
    public Task createTask(
        TaskManager manager,
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor,
        ByteString userData,
        MAINTENANCEDATAMODEL$TaskProgress taskProgress) {
        switch (descriptor.getTaskType()) {
            case RELEASE_ROLLOUT: {
                // This one context goes to both the task and its execution, so they share the
                // descriptor and progress adapter.
                TaskContext taskContext = new TaskContext(descriptor, new ProgressAdapter(taskProgress));
                ReleaseRolloutTask releaseRolloutProgressTracker = new ReleaseRolloutTask(taskContext);
                return new TaskExecution(
                    manager,
                    taskContext,
                    releaseRolloutProgressTracker,
                    this.context);
            }
        }
        // Reached only for types the switch lacks; with assertions enabled, this flags a type
        // advertised in getTaskTypes but not handled.
        assert (!this.getTaskTypes().contains(descriptor.getTaskType()));
        throw new UnsupportedOperationException();
    }
}
