/*
 * Runs one maintenance action for a single non-directory source entry at path, as chosen by
 * fileAction: no-op, a replication-factor change, or a copy or recode of the data. Each outcome is
 * reported to the one callback, as succeed or fail. The copy and recode flow is a chain of
 * asynchronous steps: acquireAndStart maps the entry, and the package-visible dispatchCopy,
 * startDataCopy, commitFile and removeTarget carry it onward. These four are not called within
 * this class. Every step that issues a remote call first wraps its next callback with
 * lockManager.guardFuture on path, and stops silently if that returns null. All fields are final,
 * so the task describes a fixed file and settings.
 */
package com.peldavik.copyfiles2;

import com.google.protobuf.ByteString;
import com.peldavik.common.FilePath;
import com.peldavik.constants.TimeConstant;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.metadata.FileType;
import com.peldavik.metadata.asyncreplication.CopyDispatcher;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior;
import com.peldavik.proto.Metrics;
import com.peldavik.proto.Metrics$MetricDescription$Unit;

import java.util.concurrent.TimeUnit;

public class CopyFilesTask {
	/**
	 * Age limit in prepareCopy, read in seconds through getInS. A source whose ctime or atime is
	 * younger than this is left alone for recode, and for a copy that deletes the source.
	 */
	public static final TimeConstant RECENT_TIME_THRESHOLD = new TimeConstant("maintenance.copyFilesTask.recentTimeThreshold",
			10, TimeUnit.MINUTES);
	static final Counter2 FILES_DELETED_DURING_COPY_METRIC = new Counter2(
			"/copyfilestask/files_deleted_during_copy_task", Metrics$MetricDescription$Unit.NO_UNIT,
			"Counter for number of files that where deleted while processed by CopyFilesTask");
	static final Counter2 FILES_SKIPPED_TARGET_NEWER_METRIC = new Counter2(
			"/copyfilestask/files_skipped_because_target_newer", Metrics$MetricDescription$Unit.NO_UNIT,
			"Counter for number of files that would have been overwritten, but were skipped as the target file was newer");

	final String path;
	final SourceFileInfo file;
	final PeldavikCopyLocation operations;
	final RemoteMrcFileSystem metadata;
	private final DirectoryMapper fileCopier;
	final long generation;
	final FileAction fileAction;
	final MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior createBehavior;
	final CommitAction sourceFileBehavior;
	private final boolean overwriteTarget;
	private final CopyDispatcher dataWriter;
	final TaskExecutor lockManager;
	final ResultHandler callback;

	public CopyFilesTask(String path, SourceFileInfo file, PeldavikCopyLocation operations,
			RemoteMrcFileSystem metadata, DirectoryMapper fileCopier, long generation,
			FileAction fileAction, MAINTENANCEDATAMODEL$CopyFilesSettings$Job$DestinationFileSettings$CreateBehavior createBehavior,
			CommitAction sourceFileBehavior, boolean overwriteTarget,
			CopyDispatcher dataWriter, TaskExecutor lockManager, ResultHandler callback) {
		// These checks run only when assertions are enabled. Directories are rejected, and a COPY
		// must carry a createBehavior.
		assert file.getType() != FileType.DIRECTORY : "Expected file/symlink, but got directory: " + file;
		assert fileAction.getAction() != FileActionType.COPY || createBehavior != null : "Missing createBehavior for copy.";

		this.path = path;
		this.file = file;
		this.operations = operations;
		this.metadata = metadata;
		this.fileCopier = fileCopier;
		this.generation = generation;
		this.fileAction = fileAction;
		this.createBehavior = createBehavior;
		this.sourceFileBehavior = sourceFileBehavior;
		this.overwriteTarget = overwriteTarget;
		this.dataWriter = dataWriter;
		this.lockManager = lockManager;
		this.callback = callback;
	}

	public void execute() {
		// NONE succeeds at once with NO_ACTION_REQUIRED, and no lock or remote call is involved.
		// An action type not listed here throws rather than being reported through callback.
		switch (fileAction.getAction()) {
			case NONE:
				callback.succeed(new TaskProgress(TaskState.NO_ACTION_REQUIRED));
				break;

			case UPDATE_REPLICATION_FACTOR:
				updateReplicationFactor(fileAction);
				break;

			case RECODE:
			case COPY:
				// Files with more than one link are skipped.
				if (file.getStat().getNlinks() > 1) {
					callback.fail(new SkippedResult());
					return;
				}

				acquireAndStart();
				break;

			default:
				throw new UnsupportedOperationException("Unknown file action: " + fileAction.getAction());
		}
	}

	private void updateReplicationFactor(FileAction action) {
		try {
			// A synchronous ErrorResponseException from startCopy becomes a TaskError tagged
			// UPDATE_REPLICATION_FACTOR. Asynchronous results go through ReplicationFactorHandler.
			operations.startCopy(file, action.getTargetReplicationFactor(),
					new ReplicationFactorHandler(this));
		} catch (ErrorResponseException e) {
			callback.fail(new TaskError(TaskOperation.UPDATE_REPLICATION_FACTOR, e.getErrorType(), e.getMessage()));
		}
	}

	private void acquireAndStart() {
		// A null handler ends the step here, and nothing is reported to callback from this method.
		ResultHandler handler = lockManager.guardFuture(path, new ErrorCallback(this));
		if (handler == null) {
			return;
		}

		fileCopier.mapEntry(file, handler);
	}

	final void dispatchCopy() {
		// Symlinks skip both the recent-time check and the destination lookup, and go straight to
		// copySymlink.
		if (file.isSymlink()) {
			copySymlink();
		} else {
			prepareCopy();
		}
	}

	private void prepareCopy() {
		assert (fileAction.getAction() == FileActionType.RECODE) ^ (fileAction.getAction() == FileActionType.COPY) :
				"Unexpected file action type: " + fileAction.getAction();

		// Only these two cases run the age check. A COPY that keeps its source file skips it, even
		// if the file was touched recently.
		if (fileAction.getAction() == FileActionType.RECODE
				|| (fileAction.getAction() == FileActionType.COPY
					&& sourceFileBehavior == CommitAction.DELETE_SOURCE_FILE)) {
			long now = TimeSync.getMillisFromMicros();
			long ctimeAge = now - file.getStat().getCtimeS();
			long atimeAge = now - file.getStat().getAtimeS();
			// The check fails if either timestamp is too young, so a file written long ago but
			// read a moment ago is still skipped.
			if (ctimeAge < RECENT_TIME_THRESHOLD.getInS() || atimeAge < RECENT_TIME_THRESHOLD.getInS()) {
				// Recently changed or accessed files are not touched.
				callback.fail(new TimestampsMismatchResult());
				return;
			}
		}

		ResultHandler handler = lockManager.guardFuture(path, new PrepareCopyCallback(this));
		if (handler == null) {
			return;
		}

		// The guarded handler is passed inside DestinationIdCallback rather than used directly, so
		// the destination lookup result reaches both.
		fileCopier.lookupDestination(file, new DestinationIdCallback(this, handler));
	}

	private void copySymlink() {
		SymlinkCallback handler = new SymlinkCallback(this);
		// Passes the file id, a path joined from the volume UUID bytes and the entry name, the
		// link's target from the stat record, and the source volume id.
		metadata.renameFile(file.getFileId(),
												  FilePath.join(new ByteString[]{metadata.getVolumeUuidBytes(), file.getNameBytes()}),
												  file.getStat().getSymlinkTarget(),
												  operations.getVolumeId(),
												  handler);
	}

	void startDataCopy(TargetFileInfo target) {
		// The try block also covers guardFuture and both getCopyLocation calls. Any
		// ErrorResponseException they throw is reported as a COPY_FILE_DATA TaskError naming the
		// target.
		try {
			ResultHandler handler = lockManager.guardFuture(path, new CopyResultCallback(this, target));
			if (handler == null) {
				return;
			}

			// The source location comes from operations and the target location from metadata. The
			// byte count is the source size.
			dataWriter.startCopy(
					operations.getCopyLocation(file),
					metadata.getCopyLocation(target),
					file.size(), handler);
		} catch (ErrorResponseException e) {
			String message = "Failed starting copying " + target.getName() + ": " + e.getMessage();
			callback.fail(new TaskError(TaskOperation.COPY_FILE_DATA, e.getErrorType(), message));
		}
	}

	final void commitFile(TargetFileInfo target) {
		// Only RECODE and COPY can be committed. Any other action throws immediately.
		switch (fileAction.getAction()) {
			case RECODE:
				commitRecode(target);
				break;
			case COPY:
				commitCopy(target);
				break;
			default:
				throw new UnsupportedOperationException("Unexpected file action to commit: " + fileAction);
		}
	}

	private void commitRecode(TargetFileInfo target) {
		ResultHandler handler = lockManager.guardFuture(path, new RecodeCommitCallback(this, target));
		if (handler == null) {
			return;
		}
		// For a recode, the commit is a deleteTmpFile call on metadata with the target and the
		// source. Its result goes to RecodeCommitCallback through the guard.
		metadata.deleteTmpFile(target, file, handler);
	}

	private void commitCopy(TargetFileInfo target) {
		ResultHandler handler = lockManager.guardFuture(path, new CommitTmpFileCallback(this, target));
		if (handler == null) {
			return;
		}
		// Looks up the destination again before committing the copied temporary file.
		// CopyCommitCallback carries the target together with the guarded CommitTmpFileCallback
		// handler.
		fileCopier.lookupDestination(file, new CopyCommitCallback(this, target, handler));
	}

	final void removeTarget() {
		ResultHandler handler = lockManager.guardFuture(path, new RemoveTargetCallback(this));
		if (handler == null) {
			return;
		}
		// Calls ensureFile on the source file id, with RemoveTargetCallback receiving the result
		// through the guard.
		operations.ensureFile(file.getFileId(), handler);
	}

	void executeWith(SourceFileInfo file) {
		// Builds a fresh task with every setting except the source entry, and executes it at once.
		// The new task starts again from execute, so the link-count check and the action switch
		// apply to the new file.
		new CopyFilesTask(path, file, operations, metadata, fileCopier, generation,
				fileAction, createBehavior, sourceFileBehavior, overwriteTarget,
				dataWriter, lockManager, callback).execute();
	}
}
