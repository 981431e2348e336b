/*
 * Handles file sync requests. After validation it either answers at once or asks the device's list
 * operations to sync the file. In the second case a SyncCompletion later sends the file-size
 * update or the error back. Requests with a set-lock or unlock part are rejected, every access
 * mode is accepted and getLockType reports NONE.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class SyncHandler extends StorageServiceOperation {

    private static final LatencyMetric syncLatency = new LatencyMetric(
            "/osd/sync/latency", "total latency of file sync operations",
            LatencyMetric.DEFAULT_BUCKETS);

    public SyncHandler(Map<String, String> data) {
        super(data, true, DeleteHandler.labels("op=sync"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // Besides the common file fields, a sync part must be present, and any lock or unlock part
        // makes the request invalid.
        return request.hasAccessCapability() && request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet() && request.hasStorageFileId()
                && request.hasSyncFileRequest() && !request.hasSetLockRequest() && !request.hasUnlockRequest();
    }

    @Override
    protected Set getAllowedModes(STORAGESERVICE$StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() {
        return AccessMode.NONE;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        return syncLatency.start();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer buffer, RpcCall rpcRequest, FileHandle file, StorageDevice device, LatencyTimer timer, OperationContext opContext) {
        // A capability in a read-only mode gets an empty default response at once and no device
        // call is made; only writable modes reach the sync below.
        if (READ_ONLY_ACCESS_MODES.contains(request.getAccessCapability().getAccessMode())) {
            sendResponse(rpcRequest, STORAGESERVICE$StorageServiceResponse.getDefaultInstance(), null, file, timer);
            return;
        }
        CapabilityRequest fileInfo = file.getCapabilityRequest();

        Logging.logMessage(
                Logging.LEVEL_DEBUG,
                this,
                "sync (f:%s)",
                fileInfo.getFileId()
        );
        // The reply is sent from SyncCompletion once the device finishes, not from this method.
        device.getListOperations().sync(fileInfo, new SyncCompletion(this, rpcRequest, file, timer), opContext);
    }
}
