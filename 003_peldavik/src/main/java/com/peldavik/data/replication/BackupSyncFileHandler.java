/*
 * Serves sync requests sent to a backup. After validateRequest accepts the request, processRequest
 * asks the device's chunk store to sync the file named by the capability in the file handle. A
 * BackupSyncFileCallback completes the RPC through this handler once the chunk store reports back.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupSyncFileRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

public class BackupSyncFileHandler extends ReplicationHandler<STORAGESERVICEREPLICATION$BackupSyncFileRequest> {

    public BackupSyncFileHandler(Map<Long, StorageDevice> devices) {
        super(devices, DeleteCallback.forOperation("op=backupSync"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICEREPLICATION$BackupSyncFileRequest request,
                                      ReusableBuffer buffer) {
        // The rules match the backup freeze check: a non-empty file id, a positive device id, an
        // on-disk format with positive block and object sizes, and a replica set must all be
        // present.
        return !request.getFileIdBytes().isEmpty()
                && request.getDeviceId() > 0
                && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet();
    }

    @Override
    protected LatencyTimer createTimer() {
        // don't track latency for backup syncs
        return null;
    }

    @Override
    protected void processRequest(STORAGESERVICEREPLICATION$BackupSyncFileRequest body, ReusableBuffer buffer,
            RpcCall rpcCall, FileHandle fileHandle, StorageDevice dev, LatencyTimer timer,
            OperationContext context) {
        CapabilityRequest cap = fileHandle.getCapabilityRequest();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backup sync (f:%s)",
                cap.getFileId());

        // Only the capability is passed to sync. The callback carries the context so it can verify
        // the completion belongs to this operation.
        dev.getChunkStore().sync(cap,
                new BackupSyncFileCallback(this, context, rpcCall, fileHandle, timer), context);
    }

}
