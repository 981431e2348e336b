/*
 * Handles a request to reset a file on a storage device. Validation matches the read path but also
 * requires a device id and a reset request. Only write-capable access modes are allowed,
 * AccessMode.NONE is requested as the lock type, and no latency timer is offered. execute passes
 * the file id to the device's metadata reset, with a VoidCompletion carrying the call, handle and
 * timer.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class ResetOperation extends StorageServiceOperation {

    public ResetOperation(Map localDevices) {
        super(localDevices, true, labels("op=reset"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // Unlike reads, a device id is mandatory here, and the payload must be a reset request
        // rather than a read request.
        return request.hasAccessCapability()
                && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.hasStorageFileId()
                && request.hasDeviceId()
                && request.hasResetFileRequest()
                && !request.hasSetLockRequest()
                && !request.hasUnlockRequest();
    }

    @Override
    protected Set getAllowedModes(
            STORAGESERVICE$StorageServiceRequest request) {
        return WRITE_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() {
        return AccessMode.NONE;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        // Returns null where the read operation returns a started timer.
        return null;
    }

    @Override
    protected void execute(
            ClientIdentity clientIdentity,
            STORAGESERVICE$StorageServiceRequest request,
            ReusableBuffer decodedPayload,
            RpcCall rpcCall,
            FileHandle handle,
            StorageDevice device,
            LatencyTimer pendingResponseTimer,
            OperationContext parentContext) {
        device.getMetadataOperations().reset(handle.getFileId(),
                new VoidCompletion(
                        this, rpcCall, handle, pendingResponseTimer),
                parentContext);
    }

}
