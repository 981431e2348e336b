/*
 * Reports a scrub task: which performance entries appear depends on the target estimates, and
 * issues also count lost files, new files with errors and failed scrub repairs.
 */
package com.peldavik.maintenance.report;

import com.peldavik.d.model.MaintenanceTask;

import java.util.ArrayList;
import java.util.Collection;

class ScrubTaskReport extends TaskReport {

    @Override
    Collection getPerformanceEntries(MaintenanceTask task) {
        Collection entries = new ArrayList<>();
        // The volume entry needs a positive volume estimate and the three file entries a positive
        // file estimate; when both estimates are zero the list is empty.
        if (task.getTaskProgress().getCollectedMetrics().getTargetVolumeCountEstimate() > 0) {
            entries.add(getVolumePerformance(task));
        }
        if (task.getTaskProgress().getCollectedMetrics().getTargetFileCountEstimate() > 0) {
            entries.add(getBasicPerformance(task));
            entries.add(getScrubPerformance(task));
            entries.add(getFilePerformance(task));
        }
        return entries;
    }

    @Override
    boolean hasIssues(MaintenanceTask task) {
        // The file and repair failure sum is computed only when the inherited check finds no
        // issue.
        return super.hasIssues(task) || countLostAndErrorFiles(task) > 0;
    }

    private long countLostAndErrorFiles(MaintenanceTask task) {
        // Example: 1 lost file plus 2 CRC repair failures gives 3, so the task has issues.
        return task.getTaskProgress().getFileProgress().getLostFileCount() +
                task.getTaskProgress().getFileProgress().getNewFileWithErrorCount() +
                task.getTaskProgress().getScrubProgress().getCrcRepairFailures() +
                task.getTaskProgress().getScrubProgress().getFileSizeCorrectionFailures() +
                task.getTaskProgress().getScrubProgress().getReplicaSetConsistencyResetFailures() +
                task.getTaskProgress().getScrubProgress().getFileEcRepairFailures();
    }
}
