package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.task.progress.BaseTaskProgress;

/**
 * What a task executor sees of its task: the descriptor, the progress and the resume position.
 */
public interface MaintenanceTask {
    MAINTENANCEDATAMODEL$TaskDescriptor getTaskDescriptor();

    BaseTaskProgress getProgress();

    PayloadBlob getCheckpoint();
}
