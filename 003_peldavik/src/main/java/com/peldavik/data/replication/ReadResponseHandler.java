/*
 * Carries the outcome of a device read back to the RPC layer. It holds the call, file handle and
 * latency timer captured when the read was issued. On success or failure it passes them, with the
 * outcome, to the owning ReadOperation's sendResponse or sendError.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE$ReadResponse;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

import java.util.Arrays;
import java.util.List;

class ReadResponseHandler extends ResultHandler<ObjectReadResult, RPC$RPCHeader$ErrorResponse> {

    final ReadOperation operation;
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer latencyTimer;

    ReadResponseHandler(
            ReadOperation operation,
            RpcCall rpcCall,
            FileHandle fileHandle,
            LatencyTimer latencyTimer) {
        this.operation = operation;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.latencyTimer = latencyTimer;
    }

    /**
     * The response message holds only the block metadata. The data travels separately as the
     * payload: a one-element buffer list, or null when the result has no buffer.
     */
    public void sendResult(ObjectReadResult result) {
        List blockMetadata = result.getBlockMetadata();
        STORAGESERVICE$StorageServiceResponse response =
                STORAGESERVICE$StorageServiceResponse.newBuilder()
                        .setReadResponse(STORAGESERVICE$ReadResponse.newBuilder()
                                .addAllBlockMetadata(blockMetadata))
                        .build();
        operation.sendResponse(rpcCall, response,
                result.getBuffer() == null
                        ? null : Arrays.asList(result.getBuffer()),
                fileHandle, latencyTimer);
    }

    public void sendError(RPC$RPCHeader$ErrorResponse error) {
        operation.sendError(rpcCall, error, fileHandle, latencyTimer);
    }

    /**
     * The ResultHandler callbacks only forward to sendResult and sendError, which can also be
     * called directly.
     */
    @Override
    public void handleResult(ObjectReadResult result) {
        sendResult(result);
    }

    @Override
    public void handleError(RPC$RPCHeader$ErrorResponse error) {
        sendError(error);
    }

}
