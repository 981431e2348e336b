/*
 * Serves backup EC commit requests on a replica. validateRequest screens the request, then
 * processRequest takes the capability from the file handle and passes the commit id,
 * repair-overwrite flag, all-objects-restored flag and expected primary epoch to the device's IO
 * operations. The result arrives later in a BackupEcCommitCallback, which answers the RPC through
 * this handler's sendResponse or sendError.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupECCommitRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

/**
 * Handler for {@link STORAGESERVICEREPLICATION$BackupECCommitRequest}.
 *
 */
public class BackupEcCommitHandler extends ReplicationHandler<STORAGESERVICEREPLICATION$BackupECCommitRequest> {

    public BackupEcCommitHandler(Map<Long, StorageDevice> devices) {
        // Hands the device map and a DeleteCallback labelled with this operation's name to
        // ReplicationHandler.
        super(devices, DeleteCallback.forOperation("op=backupEcCommit"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICEREPLICATION$BackupECCommitRequest request,
                                      ReusableBuffer buffer) {
        // Requires an on-disk format with positive block and object sizes, a replica set, and
        // either a positive commit id or the repair-overwrite flag. For example, commit id 0 with
        // repairOverwrite true passes, but commit id 0 with it false is rejected.
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && (request.getCommitId() > 0 || request.getRepairOverwrite());
    }

    @Override
    protected LatencyTimer createTimer() {
        // don't track latency for backup ec commits
        return null;
    }

    @Override
    protected void processRequest(STORAGESERVICEREPLICATION$BackupECCommitRequest body, ReusableBuffer buffer,
            RpcCall rpcCall, FileHandle fileHandle, StorageDevice dev, LatencyTimer timer,
            OperationContext context) {
        CapabilityRequest cap = fileHandle.getCapabilityRequest();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "backupECCommit (f:%s)",
                cap.getFileId());

        // The callback keeps the RPC call, file handle and timer so the asynchronous completion
        // can reply to the right caller.
        dev.getIoOperations().backupEcCommit(cap,
                body.getCommitId(),
                body.getRepairOverwrite(),
                body.getAllObjectsRestored(),
                body.getExpectedPrimaryEpoch(),
                new BackupEcCommitCallback(this, rpcCall, fileHandle, timer), context);
    }

}
