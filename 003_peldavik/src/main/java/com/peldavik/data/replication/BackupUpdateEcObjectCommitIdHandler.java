/*
 * Serves requests on a backup to move an EC object to a new version and commit id. validateRequest
 * enforces positive and increasing versions. processRequest then passes the object number,
 * expected object version, expected truncate log tail version, new version, new commit id and
 * expected primary epoch to the volume's IO operations. A BackupUpdateEcObjectCommitIdCallback
 * turns the outcome into the RPC reply.
 */
package com.peldavik.data.replication;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.StorageDevice;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

public class BackupUpdateEcObjectCommitIdHandler extends
        ReplicationHandler<STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest> {

    public BackupUpdateEcObjectCommitIdHandler(Map<Long, StorageDevice> devices) {
        super(devices, DeleteCallback.forOperation("op=backupUpdateEcObjectCommitId"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest request,
            ReusableBuffer objData) {
        // Object number 0 is allowed, but the versions and commit id must be positive, and the new
        // version must exceed the expected one. For example, expected 3 and new 4 passes, while
        // expected 4 and new 4 is rejected.
        return request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.getObjectNumber() >= 0
                && request.getExpectedObjectVersion() > 0
                && request.getNewObjectVersion() > 0
                && request.getNewObjectVersion() > request.getExpectedObjectVersion()
                && request.getNewObjectCommitId() > 0;
    }

    @Override
    protected LatencyTimer createTimer() {
        // No latency timer is created for this operation; null is returned.
        return null;
    }

    @Override
    protected void processRequest(
            STORAGESERVICEREPLICATION$BackupUpdateEcObjectCommitIdRequest request,
            ReusableBuffer objData, RpcCall rpcCall, FileHandle fileHandle, StorageDevice volume,
            LatencyTimer timer, OperationContext context) {
        CapabilityRequest cap = fileHandle.getCapabilityRequest();
        // The isDebug check skips building the log call when debug logging is off.
        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "backupUpdateEcObjectCommitId (f:%s)",
                    cap.getFileId());
        }

        // The expected truncate log tail version is passed through without any check in
        // validateRequest.
        volume.getIoOperations().updateObjectCommitId(cap,
                request.getObjectNumber(),
                request.getExpectedObjectVersion(),
                request.getExpectedTruncateLogTailVersion(),
                request.getNewObjectVersion(),
                request.getNewObjectCommitId(),
                request.getExpectedPrimaryEpoch(),
                new BackupUpdateEcObjectCommitIdCallback(this, rpcCall, fileHandle, timer), context);

    }


}
