/*
 * Turns the outcome of an asynchronous replica-status lookup into an RPC reply. On success, the
 * replica state is wrapped in a ReplicaStatusResponse and sent through the handler. On error, the
 * error response is forwarded through sendError. Unlike the other callbacks here, it extends
 * ResponseHandler and keeps the operation context it was built with.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaStatusResponse;
import com.peldavik.rpc.RpcCall;

class ReplicaStatusCallback
    extends ResponseHandler<STORAGESERVICEREPLICATION$ReplicaState> {

  protected final ReplicaStatusHandler handler;
  /**
   * The stored context is read only by the assertion in onSuccess.
   */
  protected final OperationContext operationContext;
  protected final RpcCall rpcContext;
  protected final FileHandle fileHandle;
  protected final LatencyTimer latencyTimer;

  ReplicaStatusCallback(ReplicaStatusHandler handler, OperationContext operationContext,
                        RpcCall rpcContext,
                        FileHandle fileHandle, LatencyTimer latencyTimer) {
    this.handler = handler;
    this.operationContext = operationContext;
    this.rpcContext = rpcContext;
    this.fileHandle = fileHandle;
    this.latencyTimer = latencyTimer;
  }

  @Override
  public void onSuccess(STORAGESERVICEREPLICATION$ReplicaState result, OperationContext context) {
    // With assertions enabled, this checks that success arrives with the same context object the
    // callback was built with. Without assertions, the check is skipped.
    assert operationContext == context;

    handler.sendResponse(rpcContext,
        STORAGESERVICEREPLICATION$ReplicaStatusResponse.newBuilder().setReplicaState(result).build(),
        null,
        fileHandle,
        latencyTimer);
  }

  @Override
  public void deliverError(RPC$RPCHeader$ErrorResponse errorResponse, OperationContext context) {
    // The context passed with an error is neither checked nor used.
    handler.sendError(rpcContext,
        errorResponse,
        fileHandle,
        latencyTimer);
  }
}
