package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Starts copying the data once the tmp target file is created; a failed creation ends the task.
 */
class PrepareCopyCallback extends ResultHandler<TargetFileInfo, RPC$RPCHeader$ErrorResponse> {
	final CopyFilesTask task;

	PrepareCopyCallback(CopyFilesTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(TargetFileInfo target) {
		task.startDataCopy(target);
	}

	@Override
	public void onFailure(RPC$RPCHeader$ErrorResponse error) {
		task.callback.fail(new TaskError(TaskOperation.CREATE_TMP_FILE, error.getErrorType(), error.getErrorMessage()));
	}
}
