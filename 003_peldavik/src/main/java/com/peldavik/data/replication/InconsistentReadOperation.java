/*
 * Serves inconsistent reads: it reads a byte range of one object from the addressed device's chunk
 * store and answers the caller directly. The inherited handle method first runs validateRequest.
 * It then checks the capability against every access mode, opens the file through the
 * on-disk-format path and skips lock-owner checks because the lock type is READ. Finally it calls
 * execute. Execute records the requested size and passes a new InconsistentReadCallback to
 * readObject. The callback sends the reply and frees the file handle.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$InconsistentReadRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class InconsistentReadOperation extends StorageServiceOperation {
    public InconsistentReadOperation(Map devices) {
        // Passing true makes handle open the file with openFileChecked and the request's on-disk
        // format instead of only looking up an already open file.
        super(devices, true, OPERATIONS_IN_FLIGHT.withLabels("op=inconsistentRead"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // Requires positive block and object sizes and exactly three device ids in the replica
        // set. Because piggy-backed lock set and unlock requests are rejected here, handle always
        // continues with execute for this operation.
        return request.hasAccessCapability() && request.hasOnDiskFormat() &&
               request.getOnDiskFormat().getBlockSizeBytes() > 0 &&
               request.getOnDiskFormat().getObjectSizeBytes() > 0 &&
               request.hasReplicaSet() && request.getReplicaSet().getDeviceIdCount() == 3 &&
               request.hasStorageFileId() &&
               request.hasInconsistentReadRequest() &&
               !request.hasSetLockRequest() && !request.hasUnlockRequest();
    }

    @Override
    protected Set getAllowedModes(STORAGESERVICE$StorageServiceRequest request) {
        // Any capability mode, including read-only ones, may perform this read.
        return ALL_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() { return AccessMode.READ; }

    @Override
    protected LatencyTimer getLatencyMetric() { return ReadOperation.READ_LATENCY.start(); }

    @Override
    protected void execute(ClientIdentity auth, STORAGESERVICE$StorageServiceRequest request,
                           ReusableBuffer requestData, RpcCall rpc, FileHandle file,
                           StorageDevice device, LatencyTimer meter, OperationContext ctx) {
        final STORAGESERVICE$InconsistentReadRequest readRequest = request.getInconsistentReadRequest();
        // Records the number of bytes asked for, not the number actually returned.
        ReadOperation.READ_SIZE.record(readRequest.getBytesToRead());

        final InconsistentReadCallback callback =
                new InconsistentReadCallback(this, ctx, device, readRequest, rpc, file, meter);

        // Execute returns right after starting the read and does not close the file handle. The
        // callback later releases it through sendResponse or sendError. The expected file size is
        // passed only when the request carries one; otherwise it is null.
        device.getChunkStore().readObject(
                file.getCapability(), readRequest.getObjectNumber(),
                readRequest.getOffsetInObject(), readRequest.getBytesToRead(),
                false, readRequest.getReadOnlyObjectVersion(),
                readRequest.getIncludeBlockVersions(),
                (readRequest.hasExpectedFilesize())? readRequest.getExpectedFilesize() : null,
                request.getAccessCapability().getAccessMode(),
                callback, ctx);
    }
}
