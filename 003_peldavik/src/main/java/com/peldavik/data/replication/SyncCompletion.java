/*
 * Completes a file sync. On success it puts the write response returned by the device into the
 * file-size-update field of the reply. On failure it passes the error through. Both replies go out
 * through the SyncHandler with the original call, file handle and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

class SyncCompletion extends ResultHandler<GlobalTypes$OSDWriteResponse, RPC$RPCHeader$ErrorResponse> {
    final RpcCall rpcRequest;
    final FileHandle file;
    final LatencyTimer timer;
    final SyncHandler handler;

    SyncCompletion(SyncHandler handler, RpcCall rpcRequest, FileHandle file, LatencyTimer timer) {
        this.handler = handler;
        this.rpcRequest = rpcRequest;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void onSuccess(GlobalTypes$OSDWriteResponse result) {
        handler.sendResponse(rpcRequest, STORAGESERVICE$StorageServiceResponse.newBuilder().setFileSizeUpdate(result).build(), null, file, timer);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // The error is neither changed nor logged here; it reaches the client as the device
        // reported it.
        handler.sendError(rpcRequest, errorResponse, file, timer);
    }
}
