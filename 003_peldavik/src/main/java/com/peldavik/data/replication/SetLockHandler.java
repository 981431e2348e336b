/*
 * Handles storage-service set-lock requests. Validation requires the common file fields, a
 * set-lock part whose lock list passes allLocksValid, and no unlock part. Work starts in
 * executeWithLockSet, which passes the file's capability request and the lock request to the
 * device's setLock. It attaches a SetLockCompletion that carries the call, file handle and timer,
 * so the reply goes out when setLock finishes. Every access mode is accepted and getLockType
 * reports NONE.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.data.lock.SetLockRequest;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class SetLockHandler extends StorageServiceOperation {

    /**
     * One metric is shared by all instances, and each request starts its own timer from it in
     * getLatencyMetric.
     */
    private static final LatencyMetric setLockLatency = new LatencyMetric("/data/set_lock/latency",
            "total latency of set lock operations", LatencyMetric.DEFAULT_BUCKETS);

    public SetLockHandler(Map<String, String> data) {
        super(data, true, DeleteHandler.labels("op=setLock"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // Block and object sizes must both be positive, and a request that carries both a set-lock
        // part and an unlock part is rejected.
        return
                request.hasAccessCapability() && request.hasOnDiskFormat() && request.getOnDiskFormat().getBlockSizeBytes() > 0
                        && request.getOnDiskFormat().getObjectSizeBytes() > 0 && request.hasReplicaSet() && request.hasStorageFileId()
                        && request.hasSetLockRequest() && !request.hasUnlockRequest() && allLocksValid(request.getSetLockRequest().getLockList());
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
        return setLockLatency.start();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer buffer, RpcCall rpcRequest, FileHandle file, StorageDevice device, LatencyTimer timer, OperationContext opContext) {
        // This always throws, because the operation runs only through executeWithLockSet, which
        // receives the parsed lock request.
        throw new UnsupportedOperationException("set lock request is mandatory for set lock operation");
    }


    @Override
    protected void executeWithLockSet(ClientIdentity clientIdentity, SetLockRequest lockRequest, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer buffer, RpcCall rpcRequest, FileHandle file, StorageDevice device, LatencyTimer timer, OperationContext opContext) {
        CapabilityRequest fileInfo = file.getCapabilityRequest();
        // No reply is sent here; SetLockCompletion sends either the lease or the error once the
        // device call ends.
        device.getDeleteOperations().setLock(fileInfo, lockRequest,
                new SetLockCompletion(this, lockRequest, request, fileInfo, rpcRequest, file, timer), opContext);
    }
}
