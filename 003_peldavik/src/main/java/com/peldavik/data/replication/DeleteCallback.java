/*
 * Sends the reply to a file delete back through the DeleteHandler once the device finishes. It
 * also offers a helper for the per-operation in-flight counter shared by the replication handlers.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

class DeleteCallback extends ResultHandler {
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;
    final DeleteHandler handler;

    /** The in-flight counter of a replication operation, labelled with the operation. */
    static Counter2 tag(String operation) {
        return ReplicationHandler.inFlightMetric.withLabel(operation);
    }

    /**
     * Same as tag; both return the counter from ReplicationHandler's inFlightMetric for the given
     * label.
     */
    static Counter2 forOperation(String operation) {
        return tag(operation);
    }

    DeleteCallback(DeleteHandler handler, RpcCall rpcCall, FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    /**
     * The Boolean result is not read: any success answers with an empty default response and no
     * data.
     */
    public void onDeleted(Boolean result) {
        handler.sendResponse(rpcCall, STORAGESERVICE$StorageServiceResponse.getDefaultInstance(), null, fileHandle, timer);
    }

    public void onError(RPC$RPCHeader$ErrorResponse error) {
        handler.sendError(rpcCall, error, fileHandle, timer);
    }

    @Override
    public void onSuccess(Object result) {
        // Success must carry a Boolean and failure an ErrorResponse, or the cast throws.
        onDeleted((Boolean) result);
    }

    @Override
    public void onFailure(Object error) {
        onError((RPC$RPCHeader$ErrorResponse) error);
    }

}
