/*
 * Completes a replicated object read. When the locally stored object version meets the requested
 * minimum, it answers with the version, block metadata, a metadata checksum, the optional commit
 * id and the object data. Otherwise it frees the data and answers with a version-mismatch error.
 * Errors from the read itself are forwarded unchanged.
 */
package com.peldavik.data.replication;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.ondisk.ChecksumUtil;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectRequest;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReadObjectResponse$Builder;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.List;

/**
 * Holds the request and capability taken by ReadObjectHandler, so the reply can be built when the
 * chunk store delivers.
 */
class ReadObjectCallback extends ResponseHandler {
    final ReadObjectHandler handler;
    final OperationContext operationContext;
    final STORAGESERVICEREPLICATION$ReadObjectRequest request;
    final CapabilityRequest capability;
    final RpcCall rpcCall;
    final FileHandle fileHandle;
    final LatencyTimer timer;

    ReadObjectCallback(ReadObjectHandler handler, OperationContext operationContext, STORAGESERVICEREPLICATION$ReadObjectRequest request,
                       CapabilityRequest capability, RpcCall rpcCall, FileHandle fileHandle, LatencyTimer timer) {
        this.handler = handler;
        this.operationContext = operationContext;
        this.request = request;
        this.capability = capability;
        this.rpcCall = rpcCall;
        this.fileHandle = fileHandle;
        this.timer = timer;
    }

    public void onReadResult(ObjectReadResult result, OperationContext operationContext) {
        // The read must complete within the same operation context the callback was created for;
        // this is checked only when assertions are enabled.
        assert this.operationContext == operationContext;

        // Equal counts as enough: with a minimum of 5, local version 5 or 7 is sent, and local
        // version 4 is refused.
        if (result.getObjectVersion() >= request.getMinimumObjectVersion()) {
            List metadata = result.getBlockMetadata();
            // The checksum covers the file id bytes, the object number and the block metadata,
            // using the CRC method from the capability's on-disk format.
            int metadataCrc = ChecksumUtil.computeMetadataCrc(capability.getOnDiskFormat().getCrcMethod(),
                    request.getFileIdBytes(), request.getObjectNumber(), metadata);
            STORAGESERVICEREPLICATION$ReadObjectResponse$Builder resp = STORAGESERVICEREPLICATION$ReadObjectResponse.newBuilder()
                    .setObjectVersion(result.getObjectVersion())
                    .addAllBlockMetadata(metadata)
                    .setMetadataCrc32(metadataCrc);
            // The commit id field is set only when the read produced one.
            if (result.hasObjectCommitId()) {
                resp.setEcObjectCommitId(result.getObjectCommitId());
            }
            handler.sendResponse(rpcCall, resp.build(), result.getData(),
                    fileHandle, timer);
        } else {
            // The error reply carries no data, so the read buffer goes back to the pool here;
            // skipping this would leave it held.
            BufferPool.free(result.getData());
            String msg = String.format("Requested object version not available locally (u:%d v_min:%d v_local:%d)", request.getDeviceId(),
                                request.getMinimumObjectVersion(), result.getObjectVersion());
            handler.sendError(rpcCall, RpcChecks.getErrorResponse(RPC$ErrorType.OBJECT_VERSION_MISMATCH, msg), fileHandle, timer);
        }
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse errorResponse, OperationContext operationContext) {
        handler.sendError(rpcCall, errorResponse, fileHandle, timer);
    }

    @Override
    public void deliver(Object result, OperationContext operationContext) {
        onReadResult((ObjectReadResult) result, operationContext);
    }
}
