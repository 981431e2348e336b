/*
 * Reports a delete-files task: the inherited error sections plus one listing entries that failed
 * deletion, basic and file performance entries, and a failed count taken from the deletion
 * progress.
 */
package com.peldavik.maintenance.report;

import com.google.protobuf.ProtocolStringList;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$ErrorDetails;

import java.util.Arrays;
import java.util.Collection;

class DeleteFilesTaskReport extends TaskReport {

    @Override
    Collection getErrorDetails(MaintenanceTask task) {
        ProtocolStringList deletionErrors = task.getTaskProgress().getDeleteFilesProgress().getFileDeletionErrorList();

        Collection errorDetails = super.getErrorDetails(task);
        // Added only when deletion errors were recorded, so the section never appears
        // without items.
        if (!deletionErrors.isEmpty()) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(FAILED_DELETION_DESCRIPTION).
                    addAllItem(deletionErrors).
                    build());
        }
        return errorDetails;
    }

    @Override
    Collection getPerformanceEntries(MaintenanceTask task) {
        return Arrays.asList(
                getBasicPerformance(task),
                getFilePerformance(task));
    }

    @Override
    long getFailedFileCount(MaintenanceTask task) {
        // Counts only deletion failures; lost or erroring files in the file progress are not added
        // here.
        return task.getTaskProgress().getDeleteFilesProgress().getFilesWithDeletionErrors();
    }

    private static final String FAILED_DELETION_DESCRIPTION = "    Failed deletion\n" +
            "The following files/directories could not be deleted.\n" +
            "Ensure that the destination volume and/or path is available and accessible.\n" +
            "See messages for more details.";
}
