/*
 * Turns the outcome of an asynchronous backup-reset-state lookup into an RPC reply. On success,
 * the returned state is wrapped in a response message and sent through the handler. On error, the
 * error response is passed back through the handler unchanged. Both send methods receive the same
 * call context, file handle and timer that were captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetStateResponse;
import com.peldavik.rpc.RpcCall;

class BackupResetStateCallback
    extends ResultHandler<STORAGESERVICEREPLICATION$BackupResetState, RPC$RPCHeader$ErrorResponse> {

  protected final BackupResetStateHandler handler;
  protected final RpcCall            rpcContext;
  protected final FileHandle         fileHandle;
  protected final LatencyTimer       latencyTimer;

  BackupResetStateCallback(BackupResetStateHandler handler, RpcCall rpcContext,
                           FileHandle fileHandle, LatencyTimer latencyTimer) {
    this.handler = handler;
    this.rpcContext = rpcContext;
    this.fileHandle = fileHandle;
    this.latencyTimer = latencyTimer;
  }

  @Override
  public void onSuccess(STORAGESERVICEREPLICATION$BackupResetState result) {
    // The lookup result is embedded whole in the response's backup reset state field. A fresh
    // response is built for each call.
    handler.sendResponse(rpcContext,
        STORAGESERVICEREPLICATION$BackupResetStateResponse.newBuilder().setBackupResetState(result).build(),
        null,
        fileHandle,
        latencyTimer);
  }

  @Override
  public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
    handler.sendError(rpcContext,
        errorResponse,
        fileHandle,
        latencyTimer);
  }
}
