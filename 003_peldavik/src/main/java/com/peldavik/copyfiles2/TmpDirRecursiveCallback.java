package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Completes the removal of the task's tmp directory; a directory that is already gone counts as
 * removed.
 */
class TmpDirRecursiveCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
	final TmpDirectory tmpDir;
	final ResultHandler callback;

	TmpDirRecursiveCallback(TmpDirectory tmpDir, ResultHandler callback) {
		this.tmpDir = tmpDir;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Object result) {
		callback.succeed(null);
	}

	@Override
	public void onFailure(RPC$RPCHeader$ErrorResponse error) {
		if (TmpDirectory.isNotFoundError(error)) {
			callback.succeed(null);
		} else {
			callback.fail(error);
		}
	}
}
