/*
 * Handles close notifications for a file on one storage device. The inherited handle method
 * validates the request and checks the capability against all modes. With on-disk format disabled,
 * it only looks up a file that is already open. Execute answers at once with an empty response
 * when the capability is read-only or no open file was found. Otherwise it asks the device's chunk
 * store to process the close and lets a NotifyCloseCallback send the reply.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.proto.STORAGESERVICE$StorageServiceResponse;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class NotifyCloseOperation extends StorageServiceOperation {
    /**
     * Latency metric with default buckets, started by getLatencyMetric once per handled request.
     */
    private static final LatencyMetric NOTIFY_CLOSE_LATENCY =
        new LatencyMetric("/osd/notify_close/latency",
        "total latency of file close notification operations", LatencyMetric.DEFAULT_BUCKETS);

    public NotifyCloseOperation(Map devices) {
        // With false, handle uses getOpenFileIfPresent, so execute can receive a null file handle.
        super(devices, false, OPERATIONS_IN_FLIGHT.withLabels("op=notifyClose"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // Unlike the read operation, no on-disk format or replica count is required, only the
        // capability, file id, replica set and close request.
        return request.hasAccessCapability() && request.hasStorageFileId() &&
               request.hasReplicaSet() && request.hasNotifyCloseRequest() &&
               !request.hasSetLockRequest() && !request.hasUnlockRequest();
    }

    @Override
    protected Set getAllowedModes(STORAGESERVICE$StorageServiceRequest request) {
        return ALL_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() { return AccessMode.NONE; }

    @Override
    protected LatencyTimer getLatencyMetric() { return NOTIFY_CLOSE_LATENCY.start(); }

    @Override
    protected void execute(ClientIdentity auth, STORAGESERVICE$StorageServiceRequest request,
                           ReusableBuffer requestData, RpcCall rpc, FileHandle file, StorageDevice device,
                           LatencyTimer meter, OperationContext ctx) {
        // read-only access: answer with an empty response
        if (READ_ONLY_ACCESS_MODES.contains(request.getAccessCapability().getAccessMode())) {
            // A read-only capability gets the empty response without touching the chunk store.
            sendResponse(rpc, STORAGESERVICE$StorageServiceResponse.getDefaultInstance(), null, file, meter);
            return;
        }

        if (file == null) {
            // No open file on this device means there is nothing to notify; sendResponse skips
            // closing a null handle.
            sendResponse(rpc, STORAGESERVICE$StorageServiceResponse.getDefaultInstance(), null, file, meter);
            return;
        }

        if (Logging.isDebug()) {
            Logging.logMessage(Logging.LEVEL_DEBUG, this, "notify close (f:%s)",
                               request.getStorageFileId());
        }
        // From here the callback owns the reply and the release of the file handle.
        device.getChunkStore().notifyClose(
            file.getCapability(), new NotifyCloseCallback(this, ctx, rpc, file, meter), ctx);
    }
}
