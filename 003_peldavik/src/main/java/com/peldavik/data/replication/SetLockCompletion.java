/*
 * Turns the result of an asynchronous set-lock call into the RPC reply. On success it reads the
 * lease now held by the lock request and sends it back as a set-lock response. On failure it
 * passes the error on unchanged. Both paths give the same call, file handle and timer back to the
 * owning SetLockHandler, which sends the reply.
 */
package com.peldavik.data.replication;

import com.peldavik.data.LockList;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

class SetLockCompletion extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {
    final SetLockRequest lockHolder;
    final STORAGESERVICE$StorageServiceRequest request;
    final CapabilityRequest fileInfo;
    final RpcCall rpcRequest;
    final FileHandle fileRef;
    final LatencyTimer timer;
    final SetLockHandler handler;

    SetLockCompletion(SetLockHandler handler, SetLockRequest lockHolder, STORAGESERVICE$StorageServiceRequest request, CapabilityRequest fileInfo, RpcCall rpcRequest, FileHandle fileRef, LatencyTimer timer) {
        this.handler = handler;
        this.lockHolder = lockHolder;
        this.request = request;
        this.fileInfo = fileInfo;
        this.rpcRequest = rpcRequest;
        this.fileRef = fileRef;
        this.timer = timer;
    }

    @Override
    public void onSuccess(Void result) {
        // The lease is read when the call completes, so it reflects what setLock granted rather
        // than what the request asked for.
        final LockList locks = lockHolder.getLease();
        // If the client asked for any locks, a successful call must leave a non-empty lease. For
        // example, asking for two locks and getting an empty lease trips this check when
        // assertions are enabled.
        assert request.getSetLockRequest().getLockList().isEmpty() || !locks.isEmpty() : "Empty lock list for file " + fileInfo.getFileId() + " after successful set lock: " + request;
        handler.sendResponse(rpcRequest, STORAGESERVICE$StorageServiceResponse.newBuilder().setSetLockResponse(locks.toSetLockResponse()).build(), null, fileRef, timer);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        handler.sendError(rpcRequest, errorResponse, fileRef, timer);
    }
}
