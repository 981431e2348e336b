package com.peldavik.data.capability;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.data.ondisk.ObjectRange;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Map;

/** An entry of the open file table: an open file of a device, as the table manages it. */
public interface OpenFile {
    ByteString getKey();

    String getFileId();

    ObjectRange getFormat();

    boolean isClosed();

    boolean isDetached();

    boolean isDeleted();

    boolean hasLocks();

    /** Whether handles, locations or queued operations still use the file. */
    boolean isInUse();

    long getSize();

    long getLastAccess();

    long getLastDanglingAccess();

    void markVisited(long nowMicros);

    void markRetained(long nowMicros);

    Map getDetails();

    /** A new handle on the file, or null if the file is being closed. */
    FileHandle getFileHandle();

    FileLocation getLocation(boolean evenIfClosing);

    void checkCapability(ClientIdentity identity, CapabilityVerifier verifier,
            FILEDATAMODEL$FileAccessCapability capability) throws ErrorResponseException;

    void setReplicaSet(FILEDATAMODEL$ReplicaSet replicaSet);

    void updateReplicaSet(FILEDATAMODEL$ReplicaSet replicaSet, ReplicationStage stage)
            throws ErrorResponseException;

    void setFailure(long replicaSetVersion, RPC$RPCHeader$ErrorResponse error, OperationContext ctx);

    /**
     * Starts closing the file: returns the handle through which the close is finished, or null if
     * the file is already being closed. Waits up to timeoutMs for the file to be no longer in use.
     */
    CloseHandle tryClose(long timeoutMs, OpenFileTable table, ResultHandler callback)
            throws ErrorResponseException;
}
