/*
 * Supplies release-rollout maintenance tasks to the task system. getTaskTypes reports the single
 * supported type, and createTask turns a stored descriptor and its progress record into a runnable
 * TaskExecution. The executor given to the constructor is passed to every execution this factory
 * builds. The recoveryData argument is not read.
 */
package com.peldavik.s3.maintenance;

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

public class RolloutTaskFactory implements TaskFactory {
    /**
     * A read-only set, so callers of getTaskTypes cannot change which types this factory claims.
     */
    private static final Set releaseTypes = Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));
    /**
     * Passed unchanged to each TaskExecution that createTask builds.
     */
    private final TaskExecutor context;

    public RolloutTaskFactory(final TaskExecutor context) {
        this.context = context;
    }

    @Override
    public Set getTaskTypes() {
        return releaseTypes;
    }

    @Override
    public Task createTask(TaskManager manager, MAINTENANCEDATAMODEL$TaskDescriptor task,
            ByteString recoveryData, MAINTENANCEDATAMODEL$TaskProgress progress) {
        switch (task.getTaskType()) {
            case RELEASE_ROLLOUT:
                // The same ctx, which wraps the progress record in a ProgressAdapter, goes to both
                // the execution and the ReleaseRolloutTask.
                TaskContext ctx = new TaskContext(task, new ProgressAdapter(progress));
                return new TaskExecution(manager, ctx, new ReleaseRolloutTask(ctx), context);
            default:
                // A type that reaches here must be outside getTaskTypes. With assertions enabled,
                // a listed type that has no case fails here rather than only throwing
                // UnsupportedOperationException.
                assert !getTaskTypes().contains(task.getTaskType());
                throw new UnsupportedOperationException();
        }
    }
}
