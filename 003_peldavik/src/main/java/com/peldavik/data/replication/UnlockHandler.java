/*
 * Handles unlock requests. Validation requires the common file fields, an unlock part whose lock
 * passes isLockValid, and no set-lock part. Work goes through executeWithUnlock, which passes the
 * file's capability request and the lock state to the device's unlock. It attaches an
 * UnlockCompletion that sends back the lease or the error. Every access mode is accepted and
 * getLockType reports NONE.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class UnlockHandler extends StorageServiceOperation {

    public UnlockHandler(Map<String, String> data) {
        super(data, true, DeleteHandler.labels("op=unlock"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        return
                request.hasAccessCapability() && request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
                        && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet() && request.hasStorageFileId()
                        && !request.hasSetLockRequest() && request.hasUnlockRequest() && isLockValid(request.getUnlockRequest().getLock());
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
        // Unlike the other handlers here, unlock keeps no latency metric, so callers of this
        // method get null instead of a started timer.
        return null;
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer buffer, RpcCall rpcCall, FileHandle file, StorageDevice device, LatencyTimer latencyTimer, OperationContext opContext) {
        // This always throws, because the unlock path runs only through executeWithUnlock, which
        // receives the lock state.
        throw new UnsupportedOperationException("unlock request is mandatory for unlock operation");
    }

    @Override
    protected void executeWithUnlock(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, SetLockState lock, ReusableBuffer buffer, RpcCall rpcRequest, FileHandle file, StorageDevice device, LatencyTimer timer, OperationContext opContext) {
        device.getDeleteOperations().unlock(file.getCapabilityRequest(), lock, new UnlockCompletion(this, rpcRequest, lock, file, timer), opContext);
    }
}
