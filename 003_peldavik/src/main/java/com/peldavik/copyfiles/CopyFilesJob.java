/*
 * Runs one copy or in-place recode job: it sets up source and destination locations, a temporary
 * directory and a DirectoryMapper, then lists the source entries and turns each file's outcome
 * into recorded results. Setup is a chain of asynchronous callbacks. First the temp directory is
 * created, then the mapper's root is initialized, then the file count and size are estimated if
 * metrics are missing, and finally sourceIterator.startListing runs. For each file, copyFile
 * builds and executes a CopyFilesTask. The two onFileFinished overloads send progress states and
 * error results to taskState bookkeeping, to a replication update, or to temp-file cleanup that
 * first resolves the destination through the mapper.
 */
package com.peldavik.copyfiles;

import com.peldavik.common.copyfiles.CopyAction;
import com.peldavik.common.copyfiles.CopyFiles;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.foundation.DispatcherException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.BlobBackedTask;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.copyfiles2.CopyFilesTask;
import com.peldavik.copyfiles2.CopyWorkerClient;
import com.peldavik.copyfiles2.DirectoryMapper;
import com.peldavik.copyfiles2.FailureResult;
import com.peldavik.copyfiles2.FatalErrorResult;
import com.peldavik.copyfiles2.PeldavikCopyLocation;
import com.peldavik.copyfiles2.RemoteMrcFileSystem;
import com.peldavik.copyfiles2.SkippedResult;
import com.peldavik.copyfiles2.SourceFileInfo;
import com.peldavik.copyfiles2.TaskError;
import com.peldavik.copyfiles2.TaskProgress;
import com.peldavik.copyfiles2.TaskResult;
import com.peldavik.copyfiles2.TimestampsMismatchResult;
import com.peldavik.copyfiles2.TmpDirectory;
import com.peldavik.metadata.MetadataRequestFactory;
import com.peldavik.metadata.asyncreplication.ReplicaState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.ChannelFactory;

/**
 * Maintenance task for recoding and copying of files.
 */
public class CopyFilesJob extends AbstractCopyFilesTask {
    /**
     * Built on the destination in startFileCopy and package-visible so that CreateTempDirCallback
     * can name the temp directory. It also holds the approximate file id that updateProgress sets
     * and that copyFile passes to each new CopyFilesTask.
     */
    TmpDirectory fileCopier;
    /**
     * Created in startFileCopy once both locations exist. With copyAction RECODE it is in-place,
     * so each source directory maps to itself.
     */
    private DirectoryMapper directoryMapper;
    /** The source location, set in startFileCopy. */
    private CopyWorkerClient fileCopyJob;

    public CopyFilesJob(BlobBackedTask parentTask, CopyJobFactory owner, FileLayoutChecker existingLayoutChecker,
            DeviceRegistry devices, ChannelFactory channels, ReplicaState os, MetadataRequestFactory metadataDispatcher,
            TaskExecutor sourceDirectories, MAINTENANCEDATAMODEL$CopyFilesSettings$Job jobConfig) {
        super(parentTask, owner, existingLayoutChecker, devices, channels, os, metadataDispatcher, sourceDirectories,
              jobConfig);
    }

    @Override
    protected void startFileCopy() {
        // Each setup failure reports the error and returns, so no later step runs with a missing
        // location and no temp directory is created.
        try {
            fileCopyJob = context.createSourceLocation(taskId, job);
        } catch (ErrorResponseException e) {
            reportError("Creating source location", e.getErrorResponse());
            return;
        }

        try {
            fileSource = context.createDestinationLocation(taskId, taskPriority, job);
        } catch (ErrorResponseException e) {
            reportError("while setting up destination", e.getErrorResponse());
            return;
        } catch (DispatcherException e) {
            reportError("while setting up destination", e.getErrorResponse());
            return;
        }

        // fileSource must be assigned first, because the TmpDirectory is built on the destination.
        fileCopier = new TmpDirectory(taskContext, null, fileSource);
        // Later calls on listener, such as the one in failTooManyErrors, go through the wrapper
        // returned here.
        listener = fileCopier.wrapListener(listener);
        // Must exist before createIfNecessary below, because that callback chain reaches
        // initDirectoryMapping, which uses this mapper. RECODE passes inPlace=true, and the
        // mapper's assertion allows that only with an empty destination path.
        directoryMapper =
            context.createDirectoryMapper(taskId, fileCopyJob, fileSource, this.copyAction == CopyAction.RECODE,
                                        CopyFiles.destinationPath(job));
        // Starts the asynchronous chain: temp directory, then initRoot, then afterMappingInit,
        // then listing.
        fileCopier.createIfNecessary(new CreateTempDirCallback(this));
    }

    public void updateProgress(long approximateFileId) {
        // The value is read only when a CopyFilesTask is constructed, so it affects only tasks
        // created after this call.
        fileCopier.setFileId(approximateFileId);
    }

    final void initDirectoryMapping() {
        directoryMapper.initRoot(new InitDirMappingCallback(this));
    }

    final void afterMappingInit() {
        // Both branches end in sourceIterator.startListing; the estimate branch first stores the
        // totals through EstimateCallback.
        if (taskState.getMetrics().hasCollectedMetrics()) {
            // Metrics were collected already, no estimation needed.
            sourceIterator.startListing();
        } else {
            // Estimate file count and size first.
            fileCopyJob.estimateFileCountAndSize(new EstimateCallback(this));
        }
    }

    @Override
    protected void copyFile(CopyFileEntry file, ResultHandler handler) {
        CopyFilesTask task;

        // The casts require the source location to be a PeldavikCopyLocation and the destination a
        // RemoteMrcFileSystem; any other type throws a ClassCastException, because only
        // ErrorResponseException is caught.
        try {
            task =
                new CopyFilesTask(taskId, file, (PeldavikCopyLocation) fileCopyJob, (RemoteMrcFileSystem) fileSource,
                                  directoryMapper, fileCopier.getFileId(),
                                  destination.matchLayout(file), job.getDestinationFileSettings().getCreateBehavior(),
                                  commitAction, job.getDoNotFailOnModifiedFiles(), dispatcher, processingPool, handler);
            task.execute();
        } catch (ErrorResponseException e) {
            // On this path the supplied handler is not used; a fresh CommitCallback from
            // createResultHandler receives the recorded error instead.
            taskState.recordUnknownActionError(file, e.getMessage(), createResultHandler(file));
        }
    }

    @Override
    public void onFileFinished(CopyFileEntry file, TaskProgress result) {
        // NO_ACTION_REQUIRED and FINISHED are counted and passed to copyFileEntry at once.
        // UPDATED_REPLICATION_FACTOR first runs the next action, and ReplicationCallback calls
        // copyFileEntry only if that action succeeds.
        switch (result.getState()) {
            case NO_ACTION_REQUIRED:
                taskState.countFilesWithNoAction();
                copyFileEntry((SourceFileInfo)file);
                break;
            case UPDATED_REPLICATION_FACTOR:
                taskState.processFile(result.getNextAction(), new ReplicationCallback(this, file));
                return;
            case FINISHED:
                taskState.recordSuccessfulCopy(file);
                copyFileEntry((SourceFileInfo)file);
                break;
            default:
                throw new UnsupportedOperationException("Unknown file copy result type: " + result.getState());
        }
    }

    @SuppressWarnings("incomplete-switch")
    @Override
    protected void onFileFinished(CopyFileEntry file, TaskResult error) {
        // A fatal result records nothing and builds no result handler; the entry is just passed to
        // copyFileEntry.
        if (error instanceof FatalErrorResult) {
            // Skip over this file
            copyFileEntry((SourceFileInfo)file);
            return;
        }
        ResultHandler resultHandler = createResultHandler(file);
        if (error instanceof FailureResult) {
            taskState.recordCreationError(file, ((FailureResult)error).getError().getErrorResponse().getErrorMessage(),
                                    resultHandler);
        } else if (error instanceof SkippedResult) {
            taskState.recordHardLinkSkip(file, resultHandler);
        } else if (error instanceof TimestampsMismatchResult) {
            taskState.recordRecentTimeSkip(file, resultHandler);
        } else if (error instanceof TaskError) {
            TaskError copyError = (TaskError)error;
            String errorMessage = copyError.getDetails();

            // For COPY_FILE_DATA, ENTITY_NOT_FOUND only deletes the temp file and other errors go
            // to finishFile without commit. Commit and metadata errors go to finishFile with
            // commit=true.
            switch (copyError.getOperation()) {
                case UPDATE_REPLICATION_FACTOR:
                    taskState.recordReplicaSetUpdateError(file, errorMessage, resultHandler);
                    break;
                case CREATE_TMP_FILE:
                case SYMLINK:
                    taskState.recordCreationError(file, errorMessage, resultHandler);
                    break;
                case COPY_FILE_DATA:
                    if (copyError.getErrorResponse().getErrorType() == RPC$ErrorType.ENTITY_NOT_FOUND) {
                        deleteTmpFile(file, resultHandler);
                    } else {
                        finishFile(file, errorMessage, resultHandler, false);
                    }
                    break;
                case COMMIT_FILE_COPY:
                case COMMIT_FILE_RECODE:
                case COMMIT_TMP_FILE:
                case UPDATE_METADATA:
                    finishFile(file, errorMessage, resultHandler, true);
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown file copy operation: " + copyError.getOperation());
            }
        } else {
            throw new UnsupportedOperationException("Unknown copy error type: " + error);
        }
    }

    /**
     * Both cleanup paths first resolve the file's destination parent through mapDirectory.
     * DeleteTmpFileCallback then succeeds the handler whether or not the delete worked.
     */
    private void deleteTmpFile(CopyFileEntry file, ResultHandler handler) {
        mapDirectory(file, new DeleteTmpFileCallback(this, handler, file));
    }

    private void finishFile(CopyFileEntry file, String errorMessage, ResultHandler commitCallback, boolean commit) {
        mapDirectory(file, new TmpFileDeleteCallback(this, commit, file, errorMessage, commitCallback));
    }

    /**
     * lookupDestination may create missing destination directories on the way, so cleanup of one
     * file can trigger directory creation.
     */
    private void mapDirectory(CopyFileEntry file, ResultHandler callback) {
        directoryMapper.lookupDestination(file, new ResolveDestinationCallback(this, file, callback));
    }

    public ResultHandler createResultHandler(SourceFileInfo entry) {
        // Each call creates a new CommitCallback, so no handler is shared between files.
        return new CommitCallback(this, entry);
    }

    /**
     * Called by ReplicationCallback on any replication error.
     */
    final void failTooManyErrors() {
        listener.finish("Failed because too many errors occured.");
    }

    @Override
    public String describeFileDetails(boolean includeFullFilePaths) {
        return sourceIterator.cursorToken(includeFullFilePaths);
    }
}
