package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Completes a finished task after its temporary directory has been deleted. The wrapped listener's
 * finish is called whether the deletion succeeds or fails, so a failed cleanup never turns a
 * finish into an abort. The failure is only logged.
 */
class TmpDirDeleteOkCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
	final TmpDirDeleteListener parent;
	final String path;

	TmpDirDeleteOkCallback(TmpDirDeleteListener parent, String path) {
		this.parent = parent;
		this.path = path;
	}

	@Override
	public void onSuccess(Void result) {
		parent.delegate.finish(path);
	}

	@Override
	public void onError(RPC$RPCHeader$ErrorResponse error) {
		Logging.logError(this, "Failed to delete tmp directory " +
				parent.tmpDir.tmpDirName.toStringUtf8() + ": " + error, null);
		parent.delegate.finish(path);
	}
}
