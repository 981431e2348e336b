package com.peldavik.data.ec;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ondisk.BlockWriteData;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupInitializationState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$BackupResetState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicaState;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import java.util.List;
import com.peldavik.data.StorageDevice;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.rpc.RpcChecks;

/**
 * The replication client of a device of this service. Replicated files are not served by the
 * devices of this data service, so the replica operations are refused; the device itself is
 * always reachable.
 */
class LocalReplicationClient implements ReplicationClient {
    private static final RPC$RPCHeader$ErrorResponse notSupported = RpcChecks.getErrorResponse(
            RPC$ErrorType.NOT_IMPLEMENTED, "replicated files are not supported by this data service");

    private final StorageDevice device;

    LocalReplicationClient(StorageDevice device) {
        this.device = device;
    }

    @Override
    public void backupECCommit(CapabilityRequest capabilityRequest, long commitId, boolean commit, boolean sync, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void backupFreezeFile(CapabilityRequest capabilityRequest, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void backupSyncFile(CapabilityRequest capabilityRequest, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void backupTruncateShrink(CapabilityRequest capabilityRequest, List truncateLog, EcOptions ecOptions, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void backupUpdateEcObjectCommitId(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long commitId, long fileSize, long truncateEpoch, int epoch, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void backupWrite(CapabilityRequest capabilityRequest, BlockWriteData blockWriteData, long offset, long fileSize, long truncateEpoch, boolean sync, boolean force, boolean last, boolean commit, ReusableBuffer reusableBuffer, EcOptions ecOptions, GlobalTypes$OSDWriteResponse writeResponse, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void backupWriteWithTruncate(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long offset, List truncateLog, BlockWriteData blockWriteData, ReusableBuffer reusableBuffer, EcOptions ecOptions, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void forceBackupReset(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public ConfigHelper getDeviceId() {
        return device.getDeviceId();
    }

    @Override
    public void getTruncateLog(CapabilityRequest capabilityRequest, long version, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void initialFastWrite(CapabilityRequest capabilityRequest, BlockWriteData blockWriteData, boolean sync, boolean force, ReusableBuffer reusableBuffer, EcOptions ecOptions, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void initializeBackup(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupInitializationState state, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public boolean isConnected() {
        return device.isRunning();
    }

    @Override
    public boolean isRegistered() {
        return device.isRunning();
    }

    @Override
    public void queryBackupResetState(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$ReplicaState state, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void readObject(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void requestReplicaStatus(CapabilityRequest capabilityRequest, boolean force, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void setFileLockList(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$ReplicatedFileLockList lockList, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

    @Override
    public void setTruncateLog(CapabilityRequest capabilityRequest, int epoch, List truncateLog, MessageBuffer messageBuffer, ResultHandler resultHandler) {
        resultHandler.fail(notSupported);
    }

}
