/*
 * For a get-analyze-reports request, finds the analyze-volume task restricted to the requested
 * volume whose progress carries analyze results, and writes a report built from that progress into
 * the response builder. The builder is shared with the caller, so a match fills the caller's
 * response directly.
 */
package com.peldavik.maintenance;

import com.peldavik.proto.MAINTENANCEAPI$GetAnalyzeReportsRequest;
import com.peldavik.proto.MAINTENANCEAPI$GetAnalyzeReportsResponse$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.registry.database.maintenance.TaskFilter;

/**
 * Finds the analyze task of the requested volume among the sub tasks and puts its report into the
 * response.
 */
class AnalyzeReportsCallback implements TaskFilter {
    final MaintenanceServiceImpl2 owner;
    final MAINTENANCEAPI$GetAnalyzeReportsRequest request;
    final MAINTENANCEAPI$GetAnalyzeReportsResponse$Builder response;

    AnalyzeReportsCallback(MaintenanceServiceImpl2 owner, MAINTENANCEAPI$GetAnalyzeReportsRequest request,
            MAINTENANCEAPI$GetAnalyzeReportsResponse$Builder response) {
        this.owner = owner;
        this.request = request;
        this.response = response;
    }

    @Override
    public boolean accepts(MaintenanceTask task) {
        // All three checks must pass: the task type, the volume in the task's restriction list,
        // and analyze progress being present. A task failing any check returns false and leaves
        // the response untouched.
        if (task.getTaskType() == MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUME
                && task.getRestrictToVolumesList().contains(request.getVolumeUuid())
                && task.getTaskProgress().hasAnalyzeVolumesProgress()) {
            response.setAnalyzeVolumeReport(
                    MaintenanceServiceImpl2.toAnalyzeVolumeReport(task.getTaskProgress().getAnalyzeVolumesProgress()));
            return true;
        }
        return false;
    }
}
