/*
 * Runs the package update as a rollout task by wrapping PackageUpdateStrategy in a WorkflowRunner
 * named after the task id. start registers the task with the task's progress adapter and advances
 * the runner once. newProgressBuilder advances it again on each call and reports its state.
 * Whenever step() returns true, the listener is finished with the runner's error message.
 */
package com.peldavik.maintenance2;

import com.peldavik.common.device.WorkflowRunner;
import com.peldavik.foundation.HostInfo;
import com.peldavik.maintenance.RolloutTask;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.rollout.ProgressAdapter;
import com.peldavik.maintenance.TaskListener;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ReleaseRolloutProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step;

/**
 * Task that runs the package update command.
 */
public class ReleaseRolloutTask implements RolloutTask {
    private final TaskContext task;
    private TaskListener listener;
    private WorkflowRunner progressTracker;

    public ReleaseRolloutTask(TaskContext task) {
        this.task = task;
        // The host description is read once here, so the OS type, and with it the update command,
        // is fixed for the task's life.
        progressTracker =
            new WorkflowRunner("releaserollout/" + task.getTaskDescriptor().getTaskId(),
                               new PackageUpdateStrategy(HostInfo.getDescription()));
    }

    @Override
    public void start(TaskListener listener) {
        this.listener = listener;
        ((ProgressAdapter) this.task.getProgress()).register(this);
        // The listener is stored before stepping, so newProgressBuilder can also finish it later.
        if (progressTracker.step()) {
            listener.finish(progressTracker.getErrorMessage());
        }
    }

    @Override
    public String getStatus(boolean details) {
        return progressTracker.getStateName();
    }

    public MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Builder newProgressBuilder() {
        MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Builder builder =
            MAINTENANCEDATAMODEL$ReleaseRolloutProgress.newBuilder();
        // Building a progress snapshot also drives the workflow forward. The null check covers
        // calls made before start has stored a listener.
        if (progressTracker.step()) {
            if (listener != null) {
                listener.finish(progressTracker.getErrorMessage());
            }
        }
        // State is read after stepping, so the snapshot shows the step just reached.
        builder.setStatus(progressTracker.getStateName())
            .setStep(MAINTENANCEDATAMODEL$ReleaseRolloutProgress$Step.forNumber(
                progressTracker.getState()));
        return builder;
    }
}
