package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives the task's tmp directory once it exists: its id is stored on the directory and the
 * caller is told.
 */
class TmpDirCreation extends ResultHandler<TargetFileInfo, RPC$RPCHeader$ErrorResponse> {
	final TmpDirectory tmpDir;
	final ResultHandler callback;

	TmpDirCreation(TmpDirectory tmpDir, ResultHandler callback) {
		this.tmpDir = tmpDir;
		this.callback = callback;
	}

	@Override
	public void onSuccess(TargetFileInfo created) {
		new TmpDirCreatedCallback(this).succeed(created);
	}

	@Override
	public void onFailure(RPC$RPCHeader$ErrorResponse error) {
		callback.fail(error);
	}
}
