package com.peldavik.maintenance.report;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$ErrorDetails;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Performance;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Performance$Builder;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$Performance$Type;
import com.peldavik.proto.MAINTENANCEDATAMODEL$FileProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;

import java.util.ArrayList;
import java.util.Collection;

/**
 * What the maintenance API reports about a task beyond its state: error details, performance
 * entries and whether it had issues. Subclasses add what their task type records.
 */
public abstract class TaskReport {

    /** The task is queued, scheduled or running. */
    public static boolean isActive(MaintenanceTask task) {
        return !task.isTerminated();
    }

    public static boolean isFailed(MaintenanceTask task) {
        return task.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FAILED;
    }

    /** A root task that does not belong to another task. */
    public static boolean isGlobalTask(MaintenanceTask task) {
        return task.getKey().isSingleComponent();
    }

    /** The error details of the task, for the task list of the maintenance API. */
    public Collection errorDetailsOf(MaintenanceTask task) {
        return getErrorDetails(task);
    }

    /** The performance entries of the task, for the task list of the maintenance API. */
    public Collection performanceOf(MaintenanceTask task) {
        return getPerformanceEntries(task);
    }

    /** A mutable collection of the task's error details; subclasses add theirs. */
    Collection getErrorDetails(MaintenanceTask task) {
        Collection details = new ArrayList<>();
        MAINTENANCEDATAMODEL$TaskProgress progress = task.getTaskProgress();
        if (!progress.getErrorMessage().isEmpty()) {
            details.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder()
                    .setDescription("    Task error")
                    .addItem(progress.getErrorMessage())
                    .build());
        }
        return details;
    }

    abstract Collection getPerformanceEntries(MaintenanceTask task);

    boolean hasIssues(MaintenanceTask task) {
        return isFailed(task) || getFailedFileCount(task) > 0;
    }

    long getFailedFileCount(MaintenanceTask task) {
        MAINTENANCEDATAMODEL$FileProgress files = task.getTaskProgress().getFileProgress();
        return files.getLostFileCount() + files.getNewFileWithErrorCount();
    }

    /** The files whose placement the task brought in line, as its placement progress counts them. */
    long getReplicationFactorUpdates(MaintenanceTask task) {
        return task.getTaskProgress().getPlacementProgress().getFilesPlaced();
    }

    /** Files processed per second of runtime, with the failed files and the estimate. */
    MAINTENANCEAPI$TaskInfo$Performance getBasicPerformance(MaintenanceTask task) {
        MAINTENANCEDATAMODEL$TaskProgress progress = task.getTaskProgress();
        return performance(task, MAINTENANCEAPI$TaskInfo$Performance$Type.SCANNING,
                progress.getFileProgress().getFilesProcessed(), getFailedFileCount(task),
                progress.getCollectedMetrics().getTargetFileCountEstimate());
    }

    MAINTENANCEAPI$TaskInfo$Performance getFilePerformance(MaintenanceTask task) {
        MAINTENANCEDATAMODEL$TaskProgress progress = task.getTaskProgress();
        long processed = progress.getFileProgress().getFilesProcessed();
        long failed = getFailedFileCount(task);
        return performance(task, MAINTENANCEAPI$TaskInfo$Performance$Type.FILE, Math.max(0, processed - failed), failed,
                progress.getCollectedMetrics().getTargetFileCountEstimate());
    }

    MAINTENANCEAPI$TaskInfo$Performance getVolumePerformance(MaintenanceTask task) {
        long volumes = task.getTaskProgress().getCollectedMetrics().getTargetVolumeCountEstimate();
        return performance(task, MAINTENANCEAPI$TaskInfo$Performance$Type.VOLUME,
                task.isFinished() ? volumes : 0, 0, volumes);
    }

    MAINTENANCEAPI$TaskInfo$Performance getScrubPerformance(MaintenanceTask task) {
        com.peldavik.proto.MAINTENANCEDATAMODEL$ScrubProgress scrub = task.getTaskProgress().getScrubProgress();
        long failures = scrub.getCrcRepairFailures() + scrub.getFileSizeCorrectionFailures()
                + scrub.getReplicaSetConsistencyResetFailures() + scrub.getFileEcRepairFailures();
        return performance(task, MAINTENANCEAPI$TaskInfo$Performance$Type.FILE,
                task.getTaskProgress().getFileProgress().getFilesProcessed(), failures,
                task.getTaskProgress().getCollectedMetrics().getTargetFileCountEstimate());
    }

    private static MAINTENANCEAPI$TaskInfo$Performance performance(MaintenanceTask task,
            MAINTENANCEAPI$TaskInfo$Performance$Type type, long processed, long errors, long total) {
        long runtimeMs = task.getTotalRuntimeMs();
        if (runtimeMs <= 0 && task.getBeginTimestampMs() > 0) {
            long end = task.getEndTimestampMs() > 0 ? task.getEndTimestampMs() : TimeSync.getMillis();
            runtimeMs = end - task.getBeginTimestampMs();
        }
        MAINTENANCEAPI$TaskInfo$Performance$Builder builder = MAINTENANCEAPI$TaskInfo$Performance.newBuilder()
                .setType(type)
                .setProcessed(processed)
                .setError(errors)
                .setTotal(total);
        if (runtimeMs > 0) {
            builder.setPerSecond(processed * 1000f / runtimeMs);
        }
        return builder.build();
    }
}
