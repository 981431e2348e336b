/*
 * Completes an unlock. On success it reads the lease from the lock state that was passed to unlock
 * and returns it as an unlock response. On failure it passes the error on. Both replies go through
 * the UnlockHandler with the original call, file handle and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

class UnlockCompletion extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
    final RpcCall rpcRequest;
    final SetLockState lock;
    final FileHandle file;
    final LatencyTimer timer;
    final UnlockHandler handler;

    UnlockCompletion(UnlockHandler handler, RpcCall rpcRequest, SetLockState lock, FileHandle file, LatencyTimer timer) {
        this.handler = handler;
        this.rpcRequest = rpcRequest;
        this.lock = lock;
        this.file = file;
        this.timer = timer;
    }

    @Override
    public void onSuccess(Void result) {
        // The lease is read after unlock has finished, so the reply reflects the lock state at
        // that point.
        handler.sendResponse(rpcRequest, STORAGESERVICE$StorageServiceResponse.newBuilder().setUnlockResponse(lock.getLease().toUnlockResponse()).build(), null, file, timer);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        handler.sendError(rpcRequest, errorResponse, file, timer);
    }
}
