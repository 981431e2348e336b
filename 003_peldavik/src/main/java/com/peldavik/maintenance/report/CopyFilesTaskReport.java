/*
 * Builds the error sections and the failed-file count for a copy-files task from its copy progress
 * record. getErrorDetails appends to the inherited list one section per non-empty error category
 * in a fixed order, with the replication-factor sections inserted midway by the shared
 * ReplicationFactorReporter. getFailedFileCount sums the matching counters plus lost and
 * new-with-error files from the file progress. Files skipped for recent timestamps count as
 * failures in both methods only when the first job's do-not-fail-on-modified-files setting is off.
 */
package com.peldavik.maintenance.report;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.proto.MAINTENANCEAPI$TaskInfo$ErrorDetails;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesProgress;

import java.util.Arrays;
import java.util.Collection;

class CopyFilesTaskReport extends TaskReport {

    /**
     * Handles the replication-factor part for error sections, update counts and failed-file counts
     * alike.
     */
    private final ReplicationFactorReporter reporter;

    CopyFilesTaskReport(ReplicationFactorReporter reporter) {
        this.reporter = reporter;
    }

    @Override
    Collection getErrorDetails(MaintenanceTask task) {
        MAINTENANCEDATAMODEL$CopyFilesProgress move = task.getTaskProgress().getCopyFilesProgress();
        // Sections are appended to the collection the base class returns, after whatever it
        // already holds.
        Collection errorDetails = super.getErrorDetails(task);

        // Each category is checked by its count first, so a section is never added without items.
        if (move.getDirectoryWithFailedCreationErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(FAILED_DIRECTORY_CREATIONS_DESCRIPTION).
                    addAllItem(move.getDirectoryWithFailedCreationErrorList()).
                    build());
        }

        if (move.getFileWithUnknownActionErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(UNPROCESSABLE_FILES_DESCRIPTION).
                    addAllItem(move.getFileWithUnknownActionErrorList()).
                    build());
        }

        if (move.getFileSkippedWithHardLinksErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(HARD_LINKS_SKIPPED_DESCRIPTION).
                    addAllItem(move.getFileSkippedWithHardLinksErrorList()).
                    build());
        }

        // Only the first job's setting is consulted; when it allows modified files,
        // recent-timestamp skips are not reported as errors.
        if (!task.getCopyFilesSettings().getJob(0).getDoNotFailOnModifiedFiles() && move.getFileSkippedWithRecentTimeErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(RECENT_TIMESTAMPS_SKIPPED_DESCRIPTION).
                    addAllItem(move.getFileSkippedWithRecentTimeErrorList()).
                    build());
        }

        if (move.getFileWithReplicaSetUpdateErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(REPLICA_SET_UPDATE_ERRORS_DESCRIPTION).
                    addAllItem(move.getFileWithReplicaSetUpdateErrorList()).
                    build());
        }

        // Replication-factor sections land between the replica-set update section and the
        // file-creation section; the progress passed is the same one held in move.
        reporter.addErrorDetails(
                errorDetails,
                task.getTaskProgress().getCopyFilesProgress().getUpdateReplicationFactorProgress(),
                task.getTaskProgress().getFileProgress(),
                task.getTaskType());

        if (move.getFileWithCreationErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(FAILED_FILE_CREATIONS_DESCRIPTION).
                    addAllItem(move.getFileWithCreationErrorList()).
                    build());
        }

        if (move.getFileWithCopyErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(FAILED_FILE_DATA_COPYING_DESCRIPTION).
                    addAllItem(move.getFileWithCopyErrorList()).
                    build());
        }

        if (move.getFileWithCommitErrorCount() > 0) {
            errorDetails.add(MAINTENANCEAPI$TaskInfo$ErrorDetails.newBuilder().
                    setDescription(FAILED_FILE_COMMITS_DESCRIPTION).
                    addAllItem(move.getFileWithCommitErrorList()).
                    build());
        }
        // Sections appear in the order the checks above run.
        return errorDetails;
    }

    @Override
    Collection getPerformanceEntries(MaintenanceTask task) {
        return Arrays.asList(
                getBasicPerformance(task),
                getFilePerformance(task));
    }

    @Override
    long getReplicationFactorUpdates(MaintenanceTask task) {
        // Delegates to the reporter, reading the replication-factor progress nested in the copy
        // progress.
        return reporter.countReplicationFactorUpdates(task.getTaskProgress().getCopyFilesProgress().getUpdateReplicationFactorProgress());
    }

    @Override
    long getFailedFileCount(MaintenanceTask task) {
        MAINTENANCEDATAMODEL$CopyFilesProgress move = task.getTaskProgress().getCopyFilesProgress();
        // Uses the summary counters rather than the item lists used for error sections; e.g. 2
        // lost files, 1 unknown action and 3 copy errors give 6 before the recent-time rule.
        long failedFiles = task.getTaskProgress().getFileProgress().getLostFileCount() +
                task.getTaskProgress().getFileProgress().getNewFileWithErrorCount() +
                move.getFilesWithUnknownAction() +
                move.getFilesSkippedWithHardLinks() +
                move.getFilesWithReplicaSetUpdateErrors() +
                reporter.countFailedFiles(move.getUpdateReplicationFactorProgress()) +
                move.getFilesWithCreationErrors() +
                move.getFilesWithCopyErrors() +
                move.getFilesWithCommitErrors();
        // Same condition as in getErrorDetails, so counted failures and listed sections follow one
        // rule.
        if (!task.getCopyFilesSettings().getJob(0).getDoNotFailOnModifiedFiles()) {
            failedFiles +=
                            move.getFilesSkippedWithRecentTime();
        }
        // With assertions enabled, fails if more files are counted as failed than were processed.
        assert failedFiles <= task.getTaskProgress().getFileProgress().getFilesProcessed();
        return failedFiles;
    }

    /**
     * Each description starts with an indented heading line followed by guidance text for that
     * section.
     */
    private static final String FAILED_DIRECTORY_CREATIONS_DESCRIPTION = "    Failed directory creations\n" +
            "The following directories could not be created on the destination.\n" +
            "Ensure that the destination volume and/or path is available and accessible.\n" +
            "See messages for more details.";

    private static final String UNPROCESSABLE_FILES_DESCRIPTION = "    Unprocessable files\n" +
            "The following files could not be processed.\n" +
            "See messages for more details.";

    private static final String HARD_LINKS_SKIPPED_DESCRIPTION = "    Files skipped with hard links\n" +
            "The following files can not be recoded or moved due to having multiple hard links.";

    private static final String RECENT_TIMESTAMPS_SKIPPED_DESCRIPTION = "    Files skipped with recent timestamps\n" +
            "The following files were not recoded or moved becaused timestamps indicated that\n" +
            "they have been modified or accessed recently";

    private static final String REPLICA_SET_UPDATE_ERRORS_DESCRIPTION = "    Files with replica set update errors\n" +
            "The following replicated files needed only their replication factor updated\n" +
            "and replicas placed, which was not possible to process.\n" +
            "See messages for more details.";

    private static final String FAILED_FILE_CREATIONS_DESCRIPTION = "    Failed file creations\n" +
            "The following files could not be copied to the destination because they could not\n" +
            "be initially created there.\n" +
            "Ensure that the destination volume and/or path is available and accessible.\n" +
            "For other possible reasons, see messages for more details.";

    private static final String FAILED_FILE_DATA_COPYING_DESCRIPTION = "    Failed file data copying\n" +
            "The following files could not be copied to the destination because their data\n" +
            "could not be copied there completely.\n" +
            "Ensure that the destination volume and/or path is available and accessible.\n" +
            "For other possible reasons, see messages for more details.\n" +
            "You may want to remove the unfinished files manually or overwrite them with a new\n" +
            "task run.";

    private static final String FAILED_FILE_COMMITS_DESCRIPTION = "    Failed file commits\n" +
            "The following files have been copied to the destination, but could not be committed.\n" +
            "Depending on your task configuration, this could mean different things; see messages\n" +
            "for more details.";
}
