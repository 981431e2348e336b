package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Outcome of looking up the task's tmp directory under the root: a found directory's id is stored
 * on the directory, a missing one is created (TmpDirCreatedCallback stores its id), and the
 * caller is told.
 */
class TmpDirCreation extends ResultHandler<Long, RPC$RPCHeader$ErrorResponse> {
	final TmpDirectory tmpDir;
	final ResultHandler callback;

	TmpDirCreation(TmpDirectory tmpDir, ResultHandler callback) {
		this.tmpDir = tmpDir;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Long fileId) {
		tmpDir.setFileId(fileId);
		callback.succeed(null);
	}

	@Override
	public void onFailure(RPC$RPCHeader$ErrorResponse error) {
		if (!TmpDirectory.isNotFoundError(error)) {
			callback.fail(error);
			return;
		}
		tmpDir.client.copyFileData(tmpDir.credentials, TmpDirectory.ROOT_FILE_ID, tmpDir.tmpDirName,
				TmpDirectory.TMP_DIRECTORY_MODE.get(), new TmpDirCreatedCallback(this));
	}
}
