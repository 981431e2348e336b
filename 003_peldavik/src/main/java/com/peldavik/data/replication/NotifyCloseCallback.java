/*
 * Finishes a close notification once the chunk store reports back. A reported file size is sent as
 * a file size update; a null result gets an empty default response. Errors go to the owner's
 * sendError. Either path closes the file handle, decrements the in-flight counter and stops the
 * latency timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.GlobalTypes;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

class NotifyCloseCallback extends ResponseHandler {
    final NotifyCloseOperation owner;
    final OperationContext token;
    final RpcCall rpc;
    final FileHandle file;
    final LatencyTimer meter;

    NotifyCloseCallback(NotifyCloseOperation owner, OperationContext token,
                             RpcCall rpc, FileHandle file, LatencyTimer meter) {
        this.owner = owner;
        this.token = token;
        this.rpc = rpc;
        this.file = file;
        this.meter = meter;
    }

    /**
     * A null argument means there is no size to report, so the client gets the empty default
     * response.
     */
    public void onCompleted(GlobalTypes$OSDWriteResponse fileSize, OperationContext ctx) {
        assert (token == ctx);
        owner.sendResponse(rpc, (fileSize == null) ?
            STORAGESERVICE$StorageServiceResponse.getDefaultInstance() :
            STORAGESERVICE$StorageServiceResponse.newBuilder().
                setFileSizeUpdate(fileSize).build(),
            null, file, meter);

    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) { owner.sendError(rpc, error, file, meter); }

    @Override
    public void deliver(Object o, OperationContext ctx) {
        // The chunk store delivers an untyped object; anything other than an OSDWriteResponse or
        // null fails with a ClassCastException here.
        onCompleted((GlobalTypes$OSDWriteResponse)o, ctx);
    }
}
