/*
 * Holds one shared report instance per report kind and picks one by task type in getReport.
 * Several task types share a report, and any type not listed falls back to the basic report. It
 * also names the device task types that may still be canceled after they terminate.
 */
package com.peldavik.maintenance.report;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

/**
 * Knows per task type which report describes a task and how its lifecycle ends.
 */
public class TaskTypeResolver {
    private static final TaskReport BASIC = new BasicTaskReport();
    /**
     * Only the copy-files report is given a ReplicationFactorReporter.
     */
    private static final TaskReport COPY_FILES = new CopyFilesTaskReport(new ReplicationFactorReporter());
    private static final TaskReport DELETE_FILES = new DeleteFilesTaskReport();
    private static final TaskReport ERASE_VOLUME = new EraseVolumeTaskReport();
    private static final TaskReport ERASE_VOLUME_REPLICA = new EraseVolumeReplicaTaskReport();
    private static final TaskReport REBALANCE = new RebalanceTaskReport();
    private static final TaskReport SCRUB = new ScrubTaskReport();

    /**
     * Terminated tasks that changed device modes (drain, regenerate) may still be canceled, which
     * brings their devices back.
     */
    public static boolean isCancelableAfterTermination(MaintenanceTask task) {
        // Only drain and regenerate device tasks qualify; every other type returns false.
        return task.getTaskType() == MAINTENANCEDATAMODEL$TaskType.DRAIN_DEVICE
                || task.getTaskType() == MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE;
    }

    /** The report of the task's type. */
    public TaskReport getReport(MaintenanceTask task) {
        switch (task.getTaskType()) {
            case COPY_FILES:
                return COPY_FILES;
            case DELETE_FILES_IN_VOLUME:
                return DELETE_FILES;
            case ERASE_VOLUME:
            case ERASE_VOLUMES:
                return ERASE_VOLUME;
            case ERASE_SNAPSHOT:
            case ERASE_SNAPSHOTS:
                return ERASE_VOLUME_REPLICA;
            case REBALANCE_DATA_DEVICE:
            case REBALANCE_DATA_DEVICES:
                return REBALANCE;
            case SCRUB:
            case SCRUB_VOLUME:
            case CATCH_UP:
            case CATCH_UP_DATA_DEVICE:
                return SCRUB;
            // Any type not listed above gets the basic report, and that includes drain and
            // regenerate.
            default:
                return BASIC;
        }
    }
}
