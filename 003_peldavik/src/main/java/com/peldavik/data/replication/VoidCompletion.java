/*
 * Completes device operations that return nothing. On success it sends an empty default
 * storage-service response, and on failure it passes the error on. Both go through the
 * ResetOperation given at construction, with the call, file handle and timer taken when the
 * operation started.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

class VoidCompletion extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
    final RpcCall rpcRequest;
    final FileHandle file;
    final LatencyTimer timer;
    final ResetOperation handler;

    VoidCompletion(ResetOperation handler, RpcCall rpcRequest, FileHandle file, LatencyTimer timer) {
        this.handler = handler;
        this.rpcRequest = rpcRequest;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void onSuccess(Void result) {
        // Nothing from the result goes into the reply, since the result type is Void.
        handler.sendResponse(rpcRequest, STORAGESERVICE$StorageServiceResponse.getDefaultInstance(), null, file, timer);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        handler.sendError(rpcRequest, errorResponse, file, timer);
    }
}
