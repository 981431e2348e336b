/*
 * Finishes the missing-object load of a MissingObjectsHandler. It stops the fetch timer, then on
 * success asks the replicas to reset with the parent's reset state and the primary epoch read at
 * that moment; on error it hands the error to the parent's callback.
 */
package com.peldavik.data.replication2;

import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyMeasurement;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ResetCompletionCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
	final MissingObjectsHandler parent;
	final LatencyMeasurement task;
	
	ResetCompletionCallback(MissingObjectsHandler parent, LatencyMeasurement task) {
		this.parent = parent;
		this.task = task;
	}
	
	@Override
	public void onSuccess(Void result) {
    task.stop();
    // A fresh OperationContext is created because this callback keeps no context from the request.
    parent.owner.replicaRequester.requestReset(parent.location.getFileKey(), parent.resetState, 
        parent.owner.epochState.getPrimaryEpoch(), parent.callback, OperationContext.create());
  }

	@Override
	public void onError(RPC$RPCHeader$ErrorResponse error) {
	  task.stop();
    parent.callback.sendError(error, OperationContext.create());
	}
}
