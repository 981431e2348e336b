/*
 * Handles a storage-service delete. After validation it either marks an already open file for
 * deletion and answers at once, or asks the device's request handler to delete the file. In the
 * second case a DeleteCallback sends the reply when that work finishes. Deletes take a write lock
 * and need a write access mode.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class DeleteHandler extends StorageServiceOperation {
    /**
     * One latency histogram shared by all instances; getLatencyMetric starts a fresh timer for
     * each request.
     */
    private static final LatencyMetric latencyMetric = new LatencyMetric("/osd/delete/latency",
            "total latency of delete operations", LatencyMetric.DEFAULT_BUCKETS);

    public DeleteHandler(Map<Long, StorageDevice> devices) {
        super(devices, false, labels("op=delete"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // A delete may carry neither a set-lock nor an unlock request, and its block and object
        // sizes must be positive.
        return request.hasAccessCapability() && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasStorageFileId()
                && request.hasReplicaSet()
                && !request.hasSetLockRequest()
                && !request.hasUnlockRequest();
    }

    @Override
    protected Set<AccessMode> getAllowedModes(STORAGESERVICE$StorageServiceRequest r) {
        return WRITE_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() {
        return AccessMode.WRITE;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        return latencyMetric.startTimer();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer data,
                           RpcCall rpcCall, FileHandle fileHandle, StorageDevice storageDevice, LatencyTimer timer,
                           OperationContext operationContext) {
        // The check spares the formatting work when debug logging is off.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "delete (f:%s)", request.getStorageFileId());
        }

        if (fileHandle != null) {
            // The file is already open: mark it for deletion and reply right away.
            fileHandle.getCapabilityRequest().markForDeletion();
            // Nothing further is deleted on this path; the reply follows straight after the mark.
            sendResponse(rpcCall, STORAGESERVICE$StorageServiceResponse.getDefaultInstance(), null, fileHandle, timer);
            return;
        }

        // This is only reached with a null file handle, so the callback carries null. The file id,
        // persistent format and capability come from the request itself.
        storageDevice.getRequestHandler().deleteFile(clientIdentity, request.getStorageFileId(),
                request.getOnDiskFormat().getPersistentFormat(), request.getAccessCapability(),
                new DeleteCallback(this, rpcCall, fileHandle, timer));
    }
}
