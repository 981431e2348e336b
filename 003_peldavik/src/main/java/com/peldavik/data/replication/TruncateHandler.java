/*
 * Handles truncate requests in three steps: validation, a persistent-format check, then a call to
 * the device's truncate. That call gets the new size, the truncate epoch, optional erasure-coding
 * options and a TruncateCompletion that sends the reply. An ordinary truncate needs a write-mode
 * capability and a positive epoch, while a repair overwrite may use any mode and epoch 0.
 * getLockType reports WRITE.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.FILEDATAMODEL$PersistentFormat;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$TruncateRequest;
import com.peldavik.rpc.RpcCall;
import com.peldavik.rpc.RpcChecks;

import java.util.Map;
import java.util.Set;

public class TruncateHandler extends StorageServiceOperation {

    private static final LatencyMetric truncateLatency = new LatencyMetric(
            "/osd/truncate/latency", "total latency of truncate operations",
            LatencyMetric.DEFAULT_BUCKETS);

    public TruncateHandler(Map<String, String> data) {
        super(data, true, DeleteHandler.labels("op=truncate"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // The epoch rule works like this: epoch 3 passes, while epoch 0 passes only when the EC
        // options set repairOverwrite; otherwise the request is rejected.
        return request.hasAccessCapability() && request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet() && request.hasStorageFileId()
                && request.hasTruncateRequest()
                && (request.getTruncateRequest().getTruncateEpoch() > 0 || request.getTruncateRequest().getTruncateEcOptions().getRepairOverwrite())
                && !request.hasSetLockRequest() && !request.hasUnlockRequest();
    }

    @Override
    protected Set getAllowedModes(STORAGESERVICE$StorageServiceRequest request) {
        // Repair overwrites are accepted under any capability mode, but ordinary truncates only
        // under write modes.
        return request.getTruncateRequest().getTruncateEcOptions().getRepairOverwrite() ? ALL_ACCESS_MODES : WRITE_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() {
        return AccessMode.WRITE;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        return truncateLatency.start();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer buffer, RpcCall rpcRequest, FileHandle file, StorageDevice device, LatencyTimer timer, OperationContext opContext) {
        CapabilityRequest fileInfo = file.getCapabilityRequest();
        STORAGESERVICE$TruncateRequest truncate = request.getTruncateRequest();

        // On the V3_METADATA_HEADER_4K_BLOCK_LENGTH format only truncation to size 0 is allowed.
        // For example, a new size of 4096 gets an error before the device is touched, while size 0
        // goes ahead.
        if (truncate.getNewFileSize() > 0 && fileInfo.getFileMetadata().getPersistentFormat() == FILEDATAMODEL$PersistentFormat.V3_METADATA_HEADER_4K_BLOCK_LENGTH) {
            sendError(rpcRequest, RpcChecks.error(
                    "Invalid truncate size " + truncate.getNewFileSize()
                            + " for persistent format V3_METADATA_HEADER_4K_BLOCK_LENGTH"), file, timer);
            return;
        }

        Logging.logMessage(
                Logging.LEVEL_DEBUG,
                this,
                "truncate (f:%s s:%d)",
                fileInfo.getFileId(),
                truncate.getNewFileSize()
        );

        // EC options come from the current field when it is present. Otherwise the obsolete commit
        // id is used, and with neither the device receives null.
        EcOptions ecOptions = truncate.hasTruncateEcOptions() ? new EcOptions(truncate.getTruncateEcOptions()) : null;
        if (ecOptions == null && truncate.hasOBSOLETEEcCommitId()) {
            ecOptions = new EcOptions(truncate.getOBSOLETEEcCommitId());
        }

        // TruncateCompletion sends the reply when the device finishes, so nothing is sent from
        // here on success.
        device.getScrubOperations().truncate(fileInfo, truncate.getNewFileSize(), truncate.getTruncateEpoch(),
                ecOptions, new TruncateCompletion(this, rpcRequest, file, timer), opContext);
    }
}
