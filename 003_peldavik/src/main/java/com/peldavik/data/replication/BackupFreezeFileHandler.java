/*
 * Serves freeze requests that a primary sends to this backup. The request is checked by
 * validateRequest, and processRequest then calls freeze on the device's write operations with the
 * capability from the file handle and the expected primary epoch. A BackupFreezeFileCallback
 * completes the RPC later through this handler's sendResponse or sendError.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupFreezeFileRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Handler for freeze as request from primary.
 *
 */
public class BackupFreezeFileHandler extends ReplicationHandler<STORAGESERVICEREPLICATION$BackupFreezeFileRequest> {

    public BackupFreezeFileHandler(Map<Long, StorageDevice> devices) {
        super(devices, DeleteCallback.forOperation("op=backupFreeze"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICEREPLICATION$BackupFreezeFileRequest request,
                                      ReusableBuffer buffer) {
        // Rejects a request unless its file id bytes are non-empty, its device id is positive, it
        // carries an on-disk format with positive block and object sizes, and it has a replica
        // set. A device id of 0 fails the check.
        return !request.getFileIdBytes().isEmpty()
                && request.getDeviceId() > 0
                && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet();
    }

    @Override
    protected LatencyTimer createTimer() {
        // don't track latency for backup freezes
        return null;
    }

    @Override
    protected void processRequest(STORAGESERVICEREPLICATION$BackupFreezeFileRequest body, ReusableBuffer buffer,
            RpcCall rpcCall, FileHandle fileHandle, StorageDevice dev, LatencyTimer timer,
            OperationContext context) {
        CapabilityRequest cap = fileHandle.getCapabilityRequest();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup freeze (f:%s)",
                cap.getFileId());

        // Beyond the file handle's capability, processRequest reads only the expected primary
        // epoch from the request.
        dev.getWriteOperations().freeze(cap, body.getExpectedPrimaryEpoch(),
                new BackupFreezeFileCallback(this, rpcCall, fileHandle, timer), context);
    }

}
