package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Ends temporary-directory creation. On success it stores the new directory's file id in the
 * TmpDirectory and then succeeds with null. Errors fail the same callback and leave the id unset.
 */
class TmpDirCreatedCallback extends ResultHandler<TargetFileInfo, RPC$RPCHeader$ErrorResponse> {
	final TmpDirCreation outer;

	TmpDirCreatedCallback(TmpDirCreation outer) {
		this.outer = outer;
	}

	@Override
	public void onSuccess(TargetFileInfo response) {
		// setFileId asserts the id is greater than the root id 1, so the id must be stored before
		// callback.succeed runs.
		outer.tmpDir.setFileId(response.getFileId());
		outer.callback.succeed(null);
	}

	@Override
	public void onError(RPC$RPCHeader$ErrorResponse error) {
		outer.callback.fail(error);
	}
}
