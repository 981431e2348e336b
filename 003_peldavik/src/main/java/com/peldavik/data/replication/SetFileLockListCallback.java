/*
 * Answers a set-file-lock-list replication call once the device finishes. Success sends an empty
 * default response and failure forwards the error. Both go through the handler's reply methods
 * with the captured call, handle and timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetFileLockListResponse;
import com.peldavik.rpc.RpcCall;

class SetFileLockListCallback extends ResultHandler {
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final SetFileLockListHandler handler;

    SetFileLockListCallback(SetFileLockListHandler handler, RpcCall rpcCall, FileHandle fileHandle,
                               LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    /**
     * The Void result carries nothing; only completion matters.
     */
    public void onLocksSet(Void result) {
        handler.sendResponse(rpcCall, STORAGESERVICEREPLICATION$SetFileLockListResponse.getDefaultInstance(), null, fileHandle, timer);
    }

    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

    @Override
    public void onSuccess(Object result) {
        onLocksSet((Void) result);
    }

    /**
     * Failure must deliver an ErrorResponse; any other type throws ClassCastException at the cast.
     */
    @Override
    public void onFailure(Object error) {
        onError((RPC$RPCHeader$ErrorResponse) error);
    }
}
