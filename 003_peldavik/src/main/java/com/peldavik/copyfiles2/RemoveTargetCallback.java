package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.DirEntry;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Runs the task again on the current state of the source file once the existing target was taken
 * out of the way.
 */
class RemoveTargetCallback extends ResultHandler<FileMetadataRecord, RPC$RPCHeader$ErrorResponse> {
	final CopyFilesTask task;

	RemoveTargetCallback(CopyFilesTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(FileMetadataRecord current) {
		task.executeWith(current != null ? new CopyFileEntry(new DirEntry(current)) : task.file);
	}

	@Override
	public void onFailure(RPC$RPCHeader$ErrorResponse error) {
		task.callback.fail(new TaskError(TaskOperation.COMMIT_FILE_COPY, error.getErrorType(), error.getErrorMessage()));
	}
}
