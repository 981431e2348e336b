/*
 * Handles the storage-service request that commits erasure-coding state for a file. The request is
 * first checked for its mandatory parts, and the operation asks for a write lock while accepting
 * any access mode. The work then goes to the device's I/O operations, with a callback that answers
 * the RPC. Both execute paths end in the same commitEcState call; the plain one passes no lock
 * state.
 */
package com.peldavik.data.replication;

import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.StorageDevice;
import com.peldavik.data.capability.FileHandle;
import com.peldavik.data.lock.AccessMode;
import com.peldavik.data.lock.SetLockState;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.instrumentation.metrics.LatencyMetric;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.STORAGESERVICE;
import com.peldavik.proto.STORAGESERVICE$StorageServiceRequest;
import com.peldavik.rpc.RpcCall;

import java.util.Map;
import java.util.Set;

public class CommitEcStateHandler extends StorageServiceOperation {
    /**
     * Shared by every instance; each call to getLatencyMetric starts a new timer on it.
     */
    private static final LatencyMetric latencyMetric = new LatencyMetric("/osd/erasure_coding/commit_state",
            "total latency of commitEcState operations", LatencyMetric.DEFAULT_BUCKETS);

    public CommitEcStateHandler(Map<Long, StorageDevice> devices) {
        super(devices, true, labels("op=commitEcState"));
    }

    @Override
    protected boolean validateRequest(STORAGESERVICE$StorageServiceRequest request) {
        // A commit id must be positive unless repairOverwrite is set: commit id 0 with
        // repairOverwrite true passes, and commit id 0 with it false is rejected. A request
        // carrying a set-lock request is rejected outright.
        return request.hasAccessCapability() && request.hasOnDiskFormat()
                && request.getOnDiskFormat().getBlockSizeBytes() > 0
                && request.getOnDiskFormat().getObjectSizeBytes() > 0
                && request.hasReplicaSet()
                && request.hasStorageFileId()
                && request.hasCommitEcStateRequest()
                && (request.getCommitEcStateRequest().getCommitId() > 0
            || request.getCommitEcStateRequest().getRepairOverwrite())
                && !request.hasSetLockRequest();
    }

    @Override
    protected Set<AccessMode> getAllowedModes(STORAGESERVICE$StorageServiceRequest r) {
        // Any access mode on the capability is accepted.
        return ALL_ACCESS_MODES;
    }

    @Override
    protected AccessMode getLockType() {
        return AccessMode.WRITE;
    }

    @Override
    protected LatencyTimer getLatencyMetric() {
        return latencyMetric.startTimer();
    }

    @Override
    protected void execute(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, ReusableBuffer data,
                           RpcCall rpcCall, FileHandle fileHandle, StorageDevice storageDevice, LatencyTimer timer,
                           OperationContext operationContext) {
        // Without a held lock this passes null as the lock state, so both paths share one
        // implementation.
        executeWithUnlock(clientIdentity, request, null, data, rpcCall, fileHandle, storageDevice, timer, operationContext);
    }

    @Override
    protected void executeWithUnlock(ClientIdentity clientIdentity, STORAGESERVICE$StorageServiceRequest request, SetLockState lock,
                           ReusableBuffer data,
                           RpcCall rpcCall, FileHandle fileHandle, StorageDevice storageDevice, LatencyTimer timer,
                           OperationContext operationContext) {
        // A missing expected stripe length is sent as -1. The same lock state goes both to the I/O
        // call and to the callback, along with the call, handle and timer.
        storageDevice.getIoOperations().commitEcState(fileHandle.getCapabilityRequest(),
                request.getCommitEcStateRequest().getCommitId(),
                request.getCommitEcStateRequest().getRepairOverwrite(),
                request.getCommitEcStateRequest().getAllObjectsRestored(),
                request.getCommitEcStateRequest().getExpectedObjectCommitIdList(),
                request.getCommitEcStateRequest().hasExpectedStripeLength()
                        ? request.getCommitEcStateRequest().getExpectedStripeLength():-1,
                lock,
                new CommitEcStateCallback(this, lock, rpcCall, fileHandle, timer),
                operationContext);
    }
}
