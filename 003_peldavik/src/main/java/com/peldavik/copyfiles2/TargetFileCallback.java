package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Chains a no-result operation into listing: once it succeeds, fetchChildren on the source entry
 * is started and reports to the same callback. An RPC error fails that callback directly, and no
 * listing is started.
 */
class TargetFileCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
	final SourceFileInfo source;
	final ResultHandler callback;
	final PeldavikCopyLocation ops;
	TargetFileCallback(PeldavikCopyLocation ops,
			SourceFileInfo source, ResultHandler callback) {
		this.ops = ops;
		this.source = source;
		this.callback = callback;
	}

	@Override
	public void onSuccess(Void result) {
		ops.fetchChildren(source, callback);
	}

	@Override
	public void onError(RPC$RPCHeader$ErrorResponse error) {
		callback.fail(error);
	}
}
