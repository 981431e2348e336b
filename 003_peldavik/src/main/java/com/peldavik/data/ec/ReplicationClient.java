/*
 * Declares the operations asked of one replica device, keyed by the ConfigHelper that getDeviceId
 * returns. Except getDeviceId, isConnected and isRegistered, each method returns nothing and
 * reports its outcome later through the ResultHandler it is given. ReplicationClientRegistry hands
 * out a LocalReplicationClient for devices registered with it and a client built by
 * ReplicationClientFactory for any other id; replicate is a default that forwards to readObject.
 */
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

public interface ReplicationClient {
    /**
     * Carries commitId with the commit and sync flags; like most backup calls it also passes an
     * epoch and a MessageBuffer.
     */
    void backupECCommit(CapabilityRequest capabilityRequest, long commitId, boolean commit, boolean sync, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler);

    void backupFreezeFile(CapabilityRequest capabilityRequest, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler);

    void backupSyncFile(CapabilityRequest capabilityRequest, MessageBuffer messageBuffer, ResultHandler resultHandler);

    /**
     * truncateLog is an untyped List passed as given; backupWriteWithTruncate and setTruncateLog
     * take a list under the same name.
     */
    void backupTruncateShrink(CapabilityRequest capabilityRequest, List truncateLog, EcOptions ecOptions, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler);

    /**
     * A truncate that grows the file: the last object of the new size gets newObjectVersion (it had
     * objectVersion), the file the new size and truncate epoch. Answers the peer's file size.
     */
    void backupTruncateExtend(CapabilityRequest capabilityRequest, long objectVersion, long newObjectVersion, long truncateEpoch, long newFileSize, EcOptions ecOptions, int epoch, ResultHandler resultHandler);

    void backupUpdateEcObjectCommitId(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long commitId, long fileSize, long truncateEpoch, int epoch, ResultHandler resultHandler);

    /**
     * The widest call: block data with its buffer, file offset, file size and truncate epoch, the
     * sync, force, last and commit flags, and a GlobalTypes$OSDWriteResponse next to the epoch.
     */
    void backupWrite(CapabilityRequest capabilityRequest, BlockWriteData blockWriteData, long offset, long fileSize, long truncateEpoch, boolean sync, boolean force, boolean last, boolean commit, ReusableBuffer reusableBuffer, EcOptions ecOptions, GlobalTypes$OSDWriteResponse writeResponse, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler);

    void backupWriteWithTruncate(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, long offset, List truncateLog, BlockWriteData blockWriteData, ReusableBuffer reusableBuffer, EcOptions ecOptions, int epoch, MessageBuffer messageBuffer, ResultHandler resultHandler);

    void forceBackupReset(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupResetState state, ResultHandler resultHandler);

    /**
     * The device this client serves, the same key type the registry maps clients by.
     */
    ConfigHelper getDeviceId();

    void getTruncateLog(CapabilityRequest capabilityRequest, long version, ResultHandler resultHandler);

    void initialFastWrite(CapabilityRequest capabilityRequest, BlockWriteData blockWriteData, boolean sync, boolean force, ReusableBuffer reusableBuffer, EcOptions ecOptions, MessageBuffer messageBuffer, ResultHandler resultHandler);

    void initializeBackup(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$BackupInitializationState state, ResultHandler resultHandler);

    /**
     * Synchronous state queries, unlike the calls that answer through a ResultHandler.
     */
    boolean isConnected();

    boolean isRegistered();

    void queryBackupResetState(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$ReplicaState state, ResultHandler resultHandler);

    /**
     * objectNumber and objectVersion name the object asked for; replicate passes its arguments
     * here unchanged.
     */
    void readObject(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion, ResultHandler resultHandler);

    void requestReplicaStatus(CapabilityRequest capabilityRequest, boolean force, MessageBuffer messageBuffer, ResultHandler resultHandler);

    void setFileLockList(CapabilityRequest capabilityRequest, STORAGESERVICEREPLICATION$ReplicatedFileLockList lockList, MessageBuffer messageBuffer, ResultHandler resultHandler);

    void setTruncateLog(CapabilityRequest capabilityRequest, int epoch, List truncateLog, MessageBuffer messageBuffer, ResultHandler resultHandler);

    /** Same as {@link #readObject}: the peer's object, for loading it onto a local device. */
    default void replicate(CapabilityRequest capabilityRequest, long objectNumber, long objectVersion,
            ResultHandler resultHandler) {
        readObject(capabilityRequest, objectNumber, objectVersion, resultHandler);
    }
}
