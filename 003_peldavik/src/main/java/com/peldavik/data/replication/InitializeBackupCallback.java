/*
 * Completes an asynchronous backup initialization by replying through the handler. Success carries
 * no value, so an empty default InitializeBackupResponse is sent. An error response is forwarded
 * as it arrives. Both paths use the call context, file handle and timer captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$InitializeBackupResponse;
import com.peldavik.rpc.RpcCall;

class InitializeBackupCallback
    extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {

  protected final InitializeBackupHandler handler;
  protected final RpcCall            rpcContext;
  protected final FileHandle         fileHandle;
  protected final LatencyTimer       latencyTimer;

  InitializeBackupCallback(InitializeBackupHandler handler, RpcCall rpcContext,
                           FileHandle fileHandle, LatencyTimer latencyTimer) {
    this.handler = handler;
    this.rpcContext = rpcContext;
    this.fileHandle = fileHandle;
    this.latencyTimer = latencyTimer;
  }

  @Override
  public void onSuccess(Void result) {
    // The operation yields Void, so the shared default response instance is the whole reply.
    handler.sendResponse(rpcContext,
        STORAGESERVICEREPLICATION$InitializeBackupResponse.getDefaultInstance(),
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
