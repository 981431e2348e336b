/*
 * Replaces the lock list of a file on a replica. After checking the request it hands the request's
 * locks to the device's delete operations, whose callback sends the reply. The operation is not
 * timed.
 */
package com.peldavik.data.replication;

import com.google.protobuf.Message;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICEREPLICATION;
import com.peldavik.proto.STORAGESERVICEREPLICATION$SetFileLockListRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;

public class SetFileLockListHandler extends ReplicationHandler {
    public SetFileLockListHandler(Map<Long, StorageDevice> devices) {
        // Counts requests in flight under the label op=setFileLockList.
        super(devices, inFlightMetric.withLabel("op=setFileLockList"));
    }

    protected boolean isRequestValid(STORAGESERVICEREPLICATION$SetFileLockListRequest request, ReusableBuffer data) {
        // Only the on-disk format sizes and the replica set are checked; the lock list itself is
        // passed on as received.
        return request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0 && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet();
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        // No timer, so sendResponse and sendError skip stopping one.
        return null;
    }

    protected void executeSetFileLockList(STORAGESERVICEREPLICATION$SetFileLockListRequest request, ReusableBuffer data, RpcCall rpcCall,
                                FileHandle fileHandle, StorageDevice storageDevice, LatencyTimer timer, OperationContext operationContext) {
        // The handle was opened by handle in the base class and is closed by the reply methods.
        CapabilityRequest capabilityRequest = fileHandle.getCapabilityRequest();
        Logging.logMessage(Logging.LEVEL_DEBUG, this, "setFileLockList (f:%s)", capabilityRequest.getFileId());

        // The device's delete operations carry out the lock-list update; the callback gets the
        // same handle and timer for cleanup.
        storageDevice.getDeleteOperations().setFileLockList(capabilityRequest, request.getLocks(),
                new SetFileLockListCallback(this, rpcCall, fileHandle, timer), operationContext);
    }

    @Override
    protected void execute(Message r, ReusableBuffer data, RpcCall rpcCall, FileHandle fileHandle, StorageDevice storageDevice, LatencyTimer timer,
                           OperationContext operationContext) {
            executeSetFileLockList((STORAGESERVICEREPLICATION$SetFileLockListRequest) r, data, rpcCall, fileHandle, storageDevice, timer, operationContext);
    }

    @Override
    protected boolean validateRequest(Message request, ReusableBuffer data) {
        return isRequestValid((STORAGESERVICEREPLICATION$SetFileLockListRequest) request, data);
    }

}
