package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Completes an aborted task after its temporary directory has been deleted. Whether the deletion
 * succeeds or fails, the wrapped listener's abort is called with the same path. A failed deletion
 * is also logged with the directory's name.
 */
class TmpDirDeleteErrorCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
	final TmpDirDeleteListener parent;
	final String path;

	TmpDirDeleteErrorCallback(TmpDirDeleteListener parent, String path) {
		this.parent = parent;
		this.path = path;
	}

	@Override
	public void onSuccess(Void result) {
		parent.delegate.abort(path);
	}

	@Override
	public void onError(RPC$RPCHeader$ErrorResponse error) {
		Logging.logError(this, "Failed to delete tmp directory " +
				parent.tmpDir.tmpDirName.toStringUtf8() + ": " + error, null);
		parent.delegate.abort(path);
	}
}
