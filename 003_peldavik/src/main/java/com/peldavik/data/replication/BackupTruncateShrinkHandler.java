/*
 * Serves truncate requests on a backup. The request is validated so that it carries at least one
 * truncate log entry. processRequest logs the newest entry's version and passes the whole truncate
 * log, optional truncate EC options and expected primary epoch to the device's scrub operations. A
 * BackupTruncateShrinkCallback completes the RPC when the truncate finishes.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Backup request for a truncate.
 *
 */
public class BackupTruncateShrinkHandler
        extends ReplicationHandler<STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest> {

    public BackupTruncateShrinkHandler(Map<Long, StorageDevice> devices) {
        super(devices, DeleteCallback.forOperation("op=backupTruncateShrink"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest request,
                                      ReusableBuffer buffer) {
        // Besides an on-disk format with positive block and object sizes and a replica set, the
        // request must carry a non-empty truncate log. The debug line below reads the last entry,
        // so an empty log must not get that far.
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && !request.getTruncateLogList().isEmpty();
    }

    @Override
    protected LatencyTimer createTimer() {
        // don't track latency for backup truncates
        return null;
    }

    @Override
    protected void processRequest(STORAGESERVICEREPLICATION$BackupTruncateShrinkRequest body, ReusableBuffer buffer,
                                  RpcCall rpcCall, FileHandle fileHandle, StorageDevice dev, LatencyTimer timer,
                                  OperationContext context) {
        CapabilityRequest cap = fileHandle.getCapabilityRequest();
        // The log line shows the version of the last truncate log entry. With three entries, it
        // reads index 2.
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backupTruncate (f:%s tl:%d)",
                cap.getFileId(), body.getTruncateLog(body.getTruncateLogCount() - 1).getVersion());

        // When the request has no truncate EC options, null is passed instead of an EcOptions
        // instance.
        dev.getScrubOperations().truncateShrink(cap,
                body.getTruncateLogList(),
                body.hasTruncateEcOptions() ? new EcOptions(body.getTruncateEcOptions()) : null,
                body.getExpectedPrimaryEpoch(),
                new BackupTruncateShrinkCallback(this, rpcCall, fileHandle, timer),
                context);
    }

}
