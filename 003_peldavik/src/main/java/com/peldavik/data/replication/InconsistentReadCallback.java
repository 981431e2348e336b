/*
 * Turns the result of an object read from a device's chunk store into the reply to an inconsistent
 * read request. InconsistentReadOperation.execute creates one instance per request, holding the
 * RPC, file handle, device, request and latency timer, and passes it to readObject. The chunk
 * store then calls deliver with an ObjectReadResult, or deliverError with an error. Both paths end
 * in the owner's sendResponse or sendError. Those methods send the reply, close the file handle,
 * decrement the in-flight counter and stop the timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$InconsistentReadRequest;
import com.peldavik.proto.STORAGESERVICE$InconsistentReadResponse;
import com.peldavik.proto.STORAGESERVICE$InconsistentReadResponse$Builder;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

import java.util.Arrays;

class InconsistentReadCallback  extends ResponseHandler {
    final InconsistentReadOperation owner;
    /**
     * Context of the request that created this callback; onReadCompleted asserts that the
     * delivering context is this same object.
     */
    final OperationContext token;
    final StorageDevice device;
    final STORAGESERVICE$InconsistentReadRequest request;
    final RpcCall rpc;
    final FileHandle file;
    final LatencyTimer meter;

    InconsistentReadCallback(InconsistentReadOperation owner, OperationContext token, StorageDevice device,
                             STORAGESERVICE$InconsistentReadRequest request,
                             RpcCall rpc, FileHandle file, LatencyTimer meter) {
        this.owner = owner;
        this.token = token;
        this.device = device;
        this.request = request;
        this.rpc = rpc;
        this.file = file;
        this.meter = meter;
    }

    /**
     * Builds the reply from the read result. It holds the answering device's id, the object
     * version, the block metadata when it was requested, and the file size taken from the result.
     */
    public void onReadCompleted(ObjectReadResult result, OperationContext ctx) {
        assert (token == ctx);
        final STORAGESERVICE$InconsistentReadResponse$Builder builder =
                STORAGESERVICE$InconsistentReadResponse.newBuilder();
        builder.setDeviceId(device.getInfo().getDeviceId());
        builder.setObjectVersion(result.getObjectVersion());
        // If only the object version was asked for, the result must carry no data (checked only
        // when assertions are enabled) and no block metadata is attached.
        if (request.getReadOnlyObjectVersion()) {
            assert (result.getData() == null);
        } else {
            builder.addAllBlockMetadata(result.getBlockMetadata());
        }

        // The file size from the read result goes into the outer response's file size update, next
        // to the inconsistent read response.
        final STORAGESERVICE$StorageServiceResponse response = STORAGESERVICE$StorageServiceResponse.newBuilder()
                .setInconsistentReadResponse(builder)
                .setFileSizeUpdate(result.getFileSize())
                .build();

        // Read data is sent as a one-element body list; a result without data sends a null body,
        // which is the normal case for version-only reads.
        owner.sendResponse(rpc, response,
                (result.getData() != null)?
                        Arrays.asList(result.getData())
                        : null, file, meter);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) { owner.sendError(rpc, error, file, meter); }

    @Override
    public void deliver(Object o, OperationContext ctx) {
        // The chunk store delivers an untyped object; anything other than an ObjectReadResult
        // fails with a ClassCastException here.
        onReadCompleted((ObjectReadResult)o, ctx);
    }
}
