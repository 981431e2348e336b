package com.peldavik.maintenance.rollout;

import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.proto.MAINTENANCEDATAMODEL$ReleaseRolloutProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;
import com.peldavik.task.progress.BaseTaskProgress;

/**
 * Progress of a release rollout. Once the rollout task has registered, each progress build asks
 * it for the current step, which also advances the rollout workflow.
 */
public class ProgressAdapter extends BaseTaskProgress {
    private final MAINTENANCEDATAMODEL$ReleaseRolloutProgress stored;
    private ReleaseRolloutTask task;

    public ProgressAdapter(MAINTENANCEDATAMODEL$TaskProgress progress) {
        super(progress);
        stored = progress.getReleaseRolloutProgress();
    }

    public synchronized void register(ReleaseRolloutTask task) {
        this.task = task;
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder buildProgress() {
        MAINTENANCEDATAMODEL$TaskProgress$Builder builder = super.buildProgress();
        if (task != null) {
            builder.setReleaseRolloutProgress(task.newProgressBuilder());
        } else {
            builder.setReleaseRolloutProgress(stored);
        }
        return builder;
    }
}
