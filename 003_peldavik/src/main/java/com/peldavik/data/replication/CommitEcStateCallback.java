/*
 * Turns the outcome of an EC state commit into the RPC reply. onSuccess builds a storage-service
 * response, adds the write response as its file-size update when one is given, and sends the
 * response through the handler with the call, the file handle and the timer. onError sends the
 * error through the same handler.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse$Builder;
import com.peldavik.rpc.RpcCall;

/**
 * Answers an EC state commit with the file size the commit left, or with its error. The lock the
 * commit ran under is the one the handler passed with it.
 */
class CommitEcStateCallback extends ResultHandler<GlobalTypes$OSDWriteResponse, RPC$RPCHeader$ErrorResponse> {
    final CommitEcStateHandler handler;
    final SetLockState lock;
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;

    CommitEcStateCallback(CommitEcStateHandler handler, SetLockState lock, RpcCall rpcCall,
            FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.lock = lock;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    @Override
    public void onSuccess(GlobalTypes$OSDWriteResponse result) {
        STORAGESERVICE$StorageServiceResponse$Builder response = STORAGESERVICE$StorageServiceResponse.newBuilder();
        // With a null result the response is still sent, just without a file-size update.
        if (result != null) {
            response.setFileSizeUpdate(result);
        }
        // The third argument is null on this path.
        handler.sendResponse(rpcCall, response.build(), null, fileHandle, timer);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse error) {
        // Errors use the same call, file handle and timer as the success path.
        handler.sendError(rpcCall, error, fileHandle, timer);
    }
}
