/*
 * Completes an asynchronous backup write by replying through the handler. Success carries no
 * value, so an empty default BackupWriteResponse is sent. An error response is forwarded as it
 * arrives. Both paths pass on the call context, file handle and timer captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupWriteResponse;
import com.peldavik.rpc.RpcCall;

class BackupWriteCallback
    extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {

  protected final BackupWriteHandler handler;
  protected final RpcCall            rpcContext;
  protected final FileHandle         fileHandle;
  protected final LatencyTimer       latencyTimer;

  BackupWriteCallback(BackupWriteHandler handler, RpcCall rpcContext,
						    FileHandle fileHandle, LatencyTimer latencyTimer) {
    this.handler = handler;
    this.rpcContext = rpcContext;
    this.fileHandle = fileHandle;
    this.latencyTimer = latencyTimer;
  }

  @Override
  public void onSuccess(Void result) {
    // The write yields Void, so the reply has no fields to fill and the shared default instance
    // serves as the response.
    handler.sendResponse(rpcContext,
        STORAGESERVICEREPLICATION$BackupWriteResponse.getDefaultInstance(),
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
