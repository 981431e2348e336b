/*
 * Turns the outcome of an asynchronous lock check into the RPC reply. A lock entry becomes a
 * check-lock response sent through the owning handler, and an error response is forwarded as an
 * error. Either way the call, file handle and timer captured at construction travel with it.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.LockEntry;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$CheckLockResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

/**
 * Keeps what the reply needs, so the check can complete later through this callback.
 */
class CheckLockCallback extends ResultHandler {
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final CheckLockHandler handler;

    CheckLockCallback(CheckLockHandler handler, RpcCall rpcCall, FileHandle fileHandle,
                      LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    /**
     * The entry must not be null, since its toProto is called before any reply is built.
     */
    public void onLockChecked(LockEntry lockEntry) {
        STORAGESERVICE$StorageServiceResponse resp = STORAGESERVICE$StorageServiceResponse.newBuilder()
                .setCheckLockResponse(
                        STORAGESERVICE$CheckLockResponse.newBuilder().setLock(lockEntry.toProto()))
                .build();
        handler.sendResponse(rpcCall, resp, null, fileHandle, timer);
    }

    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

    @Override
    public void onSuccess(Object result) {
        // The casts expect a LockEntry on success and an ErrorResponse on failure; any other type
        // throws ClassCastException.
        onLockChecked((LockEntry) result);
    }

    @Override
    public void onFailure(Object error) {
        onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
