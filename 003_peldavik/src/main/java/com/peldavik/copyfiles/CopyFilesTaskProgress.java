/*
 * Keeps the running counters and capped error lists of a copy-files task and turns them back into
 * a TaskProgress message. Work code calls the count and record methods. Most error paths first
 * resolve the file's path through the metadata client, and ResponseCallback then feeds the answer
 * into the six-argument reportError. That method counts the file as processed, has the recorder
 * for that error kind either list the error or only count it, and completes the caller's callback.
 * Counters live in copyFilesProgressBuilder and listed errors in the eight lists, both written by
 * the recorders, and toProgressBuilder takes a snapshot of them.
 */
package com.peldavik.copyfiles;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.CopyFilesTask;
import com.peldavik.copyfiles2.SourceFileInfo;
import com.peldavik.placement.enforce.PlacementState;
import com.peldavik.maintenance.tasks.TaskProgressTracker;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesProgress$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress$Builder;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BiConsumer;

/** Tracks the progress of a copy files task. */
public class CopyFilesTaskProgress extends TaskProgressTracker {

    /**
     * Cap on listed entries per error kind, 100 unless configured otherwise; it also decides when
     * a non-truncating task fails its callback, as traced in reportError.
     */
    private static final IntegerConstant errorCountLimit = new IntegerConstant("tasks.copyFilesProgress.errorCountLimit", 100);

    /**
     * Fixed details text for recent-time skips, built once from the threshold in seconds.
     */
    private static final String recentTimeMessage =
            "Last change or access needs to be older than " + CopyFilesTask.RECENT_TIME_THRESHOLD.getInS() + "s.";

    /**
     * Holds every counter; the recorders write to it directly, and toProgressBuilder refills its
     * repeated error fields from the lists below.
     */
    final MAINTENANCEDATAMODEL$CopyFilesProgress$Builder copyFilesProgressBuilder;
    /**
     * Whether processing continues once the error limit is reached; further errors are then only counted, not listed.
     */
    private final boolean truncateErrors;
    private MetadataRequestFactory metadataClient;

    /**
     * Each list starts with the entries of the incoming progress, so earlier entries count toward
     * the cap; its recorder formats new entries as "path: message".
     */
    final List directoryErrors;

    final List unknownActionErrors;

    final List hardLinkSkipErrors;

    final List recentTimeSkipErrors;

    final List replicaSetUpdateErrors;

    final List creationErrors;

    final List copyErrors;

    final List commitErrors;

    /**
     * One recorder per error kind; each is handed this object and updates the list and counter of
     * its kind.
     */
    private final BiConsumer directoryErrorRecorder;

    private final BiConsumer unknownActionRecorder;

    private final BiConsumer hardLinkRecorder;

    private final BiConsumer recentTimeRecorder;

    private final BiConsumer replicaSetUpdateRecorder;

    private final BiConsumer creationRecorder;

    private final BiConsumer copyRecorder;

    private final BiConsumer commitRecorder;

    public CopyFilesTaskProgress(
            MAINTENANCEDATAMODEL$TaskProgress progress, boolean truncationAllowed, boolean suppressRecentTimeDetails) {
        super(progress);
        final MAINTENANCEDATAMODEL$CopyFilesProgress copyFilesProgress = progress.getCopyFilesProgress();
        // A builder copy of the stored progress, so counters continue from their saved values
        // rather than from zero.
        this.copyFilesProgressBuilder = copyFilesProgress.toBuilder();
        this.truncateErrors = truncationAllowed;
        this.directoryErrors = new ArrayList(copyFilesProgress.getDirectoryWithFailedCreationErrorList());
        this.unknownActionErrors = new ArrayList(copyFilesProgress.getFileWithUnknownActionErrorList());
        this.hardLinkSkipErrors = new ArrayList(copyFilesProgress.getFileSkippedWithHardLinksErrorList());
        this.recentTimeSkipErrors = new ArrayList(copyFilesProgress.getFileSkippedWithRecentTimeErrorList());
        this.replicaSetUpdateErrors = new ArrayList(copyFilesProgress.getFileWithReplicaSetUpdateErrorList());
        this.creationErrors = new ArrayList(copyFilesProgress.getFileWithCreationErrorList());
        this.copyErrors = new ArrayList(copyFilesProgress.getFileWithCopyErrorList());
        this.commitErrors = new ArrayList(copyFilesProgress.getFileWithCommitErrorList());

        this.directoryErrorRecorder = new DirectoryErrorRecorder(this);
        this.unknownActionRecorder = new UnknownActionErrorRecorder(this);
        this.hardLinkRecorder = new HardLinkSkipRecorder(this);
        // With suppressRecentTimeDetails set, recent-time skips are counted but not listed.
        this.recentTimeRecorder = new RecentTimeSkipRecorder(this, suppressRecentTimeDetails);
        this.replicaSetUpdateRecorder = new ReplicaSetUpdateErrorRecorder(this);
        this.creationRecorder = new CreationErrorRecorder(this);
        this.copyRecorder = new CopyErrorRecorder(this);
        this.commitRecorder = new CommitErrorRecorder(this);
    }

    /**
     * Attach the client used for resolving paths on errors. Must be called before recording any error.
     */
    public void setMetadataClient(final MetadataRequestFactory resolver) {
        this.metadataClient = resolver;
    }

    @Override
    public synchronized MAINTENANCEDATAMODEL$TaskProgress$Builder toProgressBuilder() {
        // Each call clears the lists and adds them again, so repeated snapshots don't duplicate
        // entries. The placement progress is read into updateReplicationFactorProgress while that
        // argument is evaluated, before clearPlacementProgress removes it from the outer builder.
        final MAINTENANCEDATAMODEL$TaskProgress$Builder progressBuilder = super.toProgressBuilder();
        return progressBuilder.setCopyFilesProgress(copyFilesProgressBuilder
                .clearDirectoryWithFailedCreationError().addAllDirectoryWithFailedCreationError(directoryErrors)
                .clearFileWithUnknownActionError().addAllFileWithUnknownActionError(unknownActionErrors)
                .clearFileSkippedWithHardLinksError().addAllFileSkippedWithHardLinksError(hardLinkSkipErrors)
                .clearFileSkippedWithRecentTimeError().addAllFileSkippedWithRecentTimeError(recentTimeSkipErrors)
                .clearFileWithReplicaSetUpdateError().addAllFileWithReplicaSetUpdateError(replicaSetUpdateErrors)
                .setUpdateReplicationFactorProgress(progressBuilder.getPlacementProgress())
                .clearFileWithCreationError().addAllFileWithCreationError(creationErrors)
                .clearFileWithCopyError().addAllFileWithCopyError(copyErrors)
                .clearFileWithCommitError().addAllFileWithCommitError(commitErrors))
                .clearPlacementProgress();
    }

    /**
     * A file that needs no action counts as processed and succeeded, and also raises its own
     * counter.
     */
    synchronized void countFilesWithNoAction() {
        incrementFilesProcessed();
        incrementFilesSucceeded();
        copyFilesProgressBuilder.setFilesThatRequireNoAction(copyFilesProgressBuilder.getFilesThatRequireNoAction() + 1);
    }

    synchronized void recordSuccessfulCopy(final SourceFileInfo sourceFileInfo) {
        incrementFilesProcessed();
        // The byte count comes from the POSIX size in the source metadata; processFile uses the
        // placement file's size instead.
        addBytesProcessed(sourceFileInfo.getMetadataBuilder().getPosixAttributes().getSize());
        incrementFilesSucceeded();
        copyFilesProgressBuilder.setSuccessfulFileCopies(copyFilesProgressBuilder.getSuccessfulFileCopies() + 1);
    }

    /**
     * The path argument becomes the details text; the listed name is the path returned by the
     * lookup, or the entry's string form if the lookup fails.
     */
    synchronized void recordDirectoryCreationError(
            final SourceFileInfo sourceFileInfo, final String path, final ResultHandler doneCallback) {
        // Checked only when assertions are enabled; the six-argument reportError checks the type
        // against the list again.
        assert sourceFileInfo.getType() == FileType.DIRECTORY : "Expected directory, but got: " + sourceFileInfo;
        reportError(directoryErrors, directoryErrorRecorder, sourceFileInfo, path, doneCallback);
    }

    /**
     * The name is given directly, so no lookup runs and the file is counted and recorded before
     * this returns.
     */
    synchronized void recordDirectoryCreationError(
            final String sourceName, final String path, final ResultHandler doneCallback) {
        reportError(directoryErrors, directoryErrorRecorder, FileType.DIRECTORY, sourceName, path, doneCallback);
    }

    synchronized void recordUnknownActionError(
            final SourceFileInfo sourceFile, final String path, final ResultHandler doneCallback) {
        reportError(unknownActionErrors, unknownActionRecorder, sourceFile, path, doneCallback);
    }

    /**
     * Unlike special files, a skipped symbolic link is not counted as processed.
     */
    synchronized void countSymbolicLinkSkipped() {
        copyFilesProgressBuilder.setSymbolicLinkSkipped(copyFilesProgressBuilder.getSymbolicLinkSkipped() + 1);
    }

    /**
     * Special files (devices, fifos, sockets) are not copied; they have no counter of their own and
     * only count as processed.
     */
    synchronized void countSkippedSpecialFile() {
        incrementFilesProcessed();
    }

    synchronized void recordHardLinkSkip(
            final SourceFileInfo sourceFileInfo, final ResultHandler doneCallback) {
        // The details give the link count, e.g. an nlinks of 3 yields "3 hard links.".
        reportError(hardLinkSkipErrors, hardLinkRecorder, sourceFileInfo,
                sourceFileInfo.getStat().getNlinks() + " hard links.", doneCallback);
    }

    synchronized void recordRecentTimeSkip(final SourceFileInfo sourceFileInfo, final ResultHandler doneCallback) {
        reportError(recentTimeSkipErrors, recentTimeRecorder, sourceFileInfo, recentTimeMessage, doneCallback);
    }

    synchronized void recordReplicaSetUpdateError(
            final SourceFileInfo sourceFileInfo, final String path, final ResultHandler doneCallback) {
        reportError(replicaSetUpdateErrors, replicaSetUpdateRecorder, sourceFileInfo, path, doneCallback);
    }

    synchronized void recordCreationError(
            final SourceFileInfo sourceFileInfo, final String message, final ResultHandler doneCallback) {
        reportError(creationErrors, creationRecorder, sourceFileInfo, message, doneCallback);
    }

    synchronized void recordCopyError(
            final SourceFileInfo sourceFileInfo, final String message, final ResultHandler doneCallback) {
        reportError(copyErrors, copyRecorder, sourceFileInfo, message, doneCallback);
    }

    synchronized void recordCommitError(
            final SourceFileInfo sourceFileInfo, final String message, final ResultHandler doneCallback) {
        reportError(commitErrors, commitRecorder, sourceFileInfo, message, doneCallback);
    }

    /**
     * Handles one placement result; the callback succeeds with true except on the mismatch path,
     * where reportError completes it with null or fails it.
     */
    synchronized void processFile(final PlacementState file, final ResultHandler callback) {
        // A file that is gone counts nothing, not even as processed.
        if (file.getFileGone()) {
            callback.succeed(true);
            return;
        }
        // A retry is counted only by countRetry; the file is not counted as processed.
        if (file.getRetry()) {
            countRetry();
            callback.succeed(true);
            return;
        }
        // Other files add their size before the mismatch check; reportError counts a mismatch as processed.
        addBytesProcessed(file.getFile().getFileSize());
        if (file.getReplicaMismatch()) {
            // Recorded as a recent-time skip; the placement result has no path, so the file id
            // names the file.
            reportError(recentTimeSkipErrors, recentTimeRecorder, FileType.FILE,
                    "file id " + file.getFile().getFileId(), recentTimeMessage, callback);
            return;
        }
        incrementFilesProcessed();
        // The file's placement state becomes the tracker status.
        setStatus(file.getState());
        callback.succeed(true);
    }

    /**
     * Resolves the path of the file asynchronously and records the error once the path (or the lookup error) is
     * available.
     */
    private void reportError(
            final List entryList,
            final BiConsumer errorRecorder,
            final SourceFileInfo sourceFileInfo,
            final String details,
            final ResultHandler doneCallback) {
        // Asynchronous: counting and recording happen in the six-argument reportError once
        // ResponseCallback gets an answer, and a null metadataClient makes this throw
        // NullPointerException.
        metadataClient.getPath(
                sourceFileInfo.getStat().getVolumeUuid(), sourceFileInfo.getFileId(),
                new ResponseCallback(this, entryList, errorRecorder, sourceFileInfo, details, doneCallback));
    }

    /**
     * Also reached from ResponseCallback, outside this object's lock; list and counter updates go
     * through the recorder, which locks only itself.
     */
    final void reportError(
            final List entryList,
            final BiConsumer errorRecorder,
            final FileType fileType,
            final String sourceName,
            final String details,
            final ResultHandler doneCallback) {
        assert fileType != FileType.DIRECTORY || entryList == directoryErrors
                : "Directories should not be produced by copy file iterator";
        // Every reported error counts as processed, including those that are only counted and not
        // listed.
        incrementFilesProcessed();
        // Worked example with the default cap of 100 and truncateErrors set: at 99 entries the
        // error is listed normally; at 100 it is listed with the last-error suffix, giving 101;
        // after that the recorder gets nulls and only its counter rises. Without truncateErrors
        // this method never grows a list past 100.
        if (entryList.size() < errorCountLimit.get()) {
            errorRecorder.accept(sourceName, details);
        } else if (entryList.size() == errorCountLimit.get() && truncateErrors) {
            errorRecorder.accept(sourceName, details + " - IS THE LAST ERROR THAT WILL BE LISTED");
        } else {
            errorRecorder.accept(null, null);
        }
        // Checked after recording: without truncateErrors, the error that fills the list to the
        // cap already fails, e.g. 99 entries plus one gives 100, which is not below 100.
        if (truncateErrors || entryList.size() < errorCountLimit.get()) {
            doneCallback.succeed(null);
        } else {
            doneCallback.fail(null);
        }
    }
}
