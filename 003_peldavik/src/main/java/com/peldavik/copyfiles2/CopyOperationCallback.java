package com.peldavik.copyfiles2;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.PlacementFile;
import com.peldavik.placement.enforce.FilePlacementEnforcer;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Continues a placement step: a successful PlacementFile is handed to a new FilePlacementEnforcer
 * and enforced. The enforcer is built from the shared services in ops and reports to the same
 * callback. An RPC error goes straight to that callback as a failure.
 */
class CopyOperationCallback extends ResultHandler<PlacementFile, RPC$RPCHeader$ErrorResponse> {
	final ResultHandler callback;
	final PeldavikCopyLocation ops;

	CopyOperationCallback(PeldavikCopyLocation ops, ResultHandler callback) {
		this.ops = ops;
		this.callback = callback;
	}

	@Override
	public void onSuccess(PlacementFile input) {
		// The false and null arguments are fixed here for every enforcement started by this
		// callback.
		new FilePlacementEnforcer(input,
				ops.metadataService,
				ops.rateLimiter,
				ops.client,
				ops.localRegistry,
				ops.taskContext,
				false,
				null,
				callback).enforce();
	}

	@Override
	public void onError(RPC$RPCHeader$ErrorResponse error) {
		callback.fail(error);
	}
}
