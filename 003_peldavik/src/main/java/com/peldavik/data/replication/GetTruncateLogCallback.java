/*
 * Completes an asynchronous truncate-log fetch by replying through the handler. On success, the
 * returned list is copied into a GetTruncateLogResponse. On error, the error response is forwarded
 * unchanged. Both paths use the call context, file handle and timer captured at construction.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$GetTruncateLogResponse;
import com.peldavik.rpc.RpcCall;

import java.util.List;

class GetTruncateLogCallback
    extends ResultHandler<List, RPC$RPCHeader$ErrorResponse> {

  protected final GetTruncateLogHandler handler;
  protected final RpcCall            rpcContext;
  protected final FileHandle         fileHandle;
  protected final LatencyTimer       latencyTimer;

  GetTruncateLogCallback(GetTruncateLogHandler handler, RpcCall rpcContext,
                         FileHandle fileHandle, LatencyTimer latencyTimer) {
    this.handler = handler;
    this.rpcContext = rpcContext;
    this.fileHandle = fileHandle;
    this.latencyTimer = latencyTimer;
  }

  @Override
  public void onSuccess(List result) {
    // Every entry of the result list is added to the response's truncate log in list order. An
    // empty list gives a response with no entries. Protobuf rejects a null list or a null element
    // with NullPointerException.
    handler.sendResponse(rpcContext,
        STORAGESERVICEREPLICATION$GetTruncateLogResponse.newBuilder().addAllTruncateLog(result).build(),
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
