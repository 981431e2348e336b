/*
 * Completes a client write. It first clears the no-extend flag that WriteHandler set on the
 * capability request before writing. It then sends, through the WriteHandler, either the device's
 * write response as a file-size update or the error.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

class WriteCompletion extends ResultHandler<GlobalTypes$OSDWriteResponse, RPC$RPCHeader$ErrorResponse> {
    final CapabilityRequest file;
    final RpcCall rpcRequest;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final WriteHandler handler;

    WriteCompletion(WriteHandler handler, CapabilityRequest file, RpcCall rpcRequest, FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.file = file;
        this.rpcRequest = rpcRequest;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void onSuccess(GlobalTypes$OSDWriteResponse result) {
        // The flag is cleared on both paths, so the value set for this write does not remain on
        // the shared capability request after the write ends.
        file.setNoExtend(false);
        handler.sendResponse(rpcRequest, STORAGESERVICE$StorageServiceResponse.newBuilder().setFileSizeUpdate(result).build(), null, fileHandle, timer);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        // This is the same reset as on success; without it a failed write would leave the flag
        // set.
        file.setNoExtend(false);
        handler.sendError(rpcRequest, errorResponse, fileHandle, timer);
    }
}
