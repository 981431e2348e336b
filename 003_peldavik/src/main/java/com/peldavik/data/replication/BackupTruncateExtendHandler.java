/*
 * Serves the backup side of a truncate that enlarges a file. validateRequest accepts a request
 * only if it has an on-disk format with positive block and object sizes, a replica set, and a
 * positive new size. processRequest passes the expected and new object versions, the truncate
 * epoch, the new size, the optional EC options and the expected primary epoch to the device's
 * scrub operations. The reply is sent by a BackupTruncateShrinkCallback built from this handler,
 * the call, the file handle and the timer.
 */
package com.peldavik.data.replication;

import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateExtendRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Backup request for a truncate that grows the file.
 */
public class BackupTruncateExtendHandler
        extends ReplicationHandler<STORAGESERVICEREPLICATION$BackupTruncateExtendRequest> {

    public BackupTruncateExtendHandler(Map<Long, StorageDevice> devices) {
        super(devices, DeleteCallback.forOperation("op=backupTruncateExtend"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICEREPLICATION$BackupTruncateExtendRequest request,
                                      ReusableBuffer buffer) {
        // A new size of zero or less fails this check, so this handler never passes a zero size to
        // truncateExtend.
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.getNewFileSize() > 0;
    }

    @Override
    protected void processRequest(STORAGESERVICEREPLICATION$BackupTruncateExtendRequest body, ReusableBuffer buffer,
                                  RpcCall rpcCall, FileHandle fileHandle, StorageDevice dev, LatencyTimer timer,
                                  OperationContext context) {
        CapabilityRequest cap = fileHandle.getCapabilityRequest();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backupTruncateExtend (f:%s size:%d)", cap.getFileId(), body.getNewFileSize());
        // EC options are built only when the request carries them; otherwise null is passed.
        dev.getScrubOperations().truncateExtend(cap, body.getExpectedObjectVersion(), body.getNewObjectVersion(),
                body.getTruncateEpoch(), body.getNewFileSize(),
                body.hasTruncateEcOptions() ? new EcOptions(body.getTruncateEcOptions()) : null,
                body.getExpectedPrimaryEpoch(),
                new BackupTruncateShrinkCallback(this, rpcCall, fileHandle, timer),
                context);
    }
}
