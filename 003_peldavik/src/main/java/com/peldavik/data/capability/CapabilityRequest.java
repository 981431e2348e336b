package com.peldavik.data.capability;

import com.google.protobuf.ByteString;
import com.peldavik.authorization.ClientIdentity;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.constants.TimeConstant;
import com.peldavik.data.FileIdentity;
import com.peldavik.data.LockList;
import com.peldavik.data.ondisk.DeviceFileTable;
import com.peldavik.data.ondisk.FileOnDisk;
import com.peldavik.data.ondisk.LogicalSizeMismatchException;
import com.peldavik.data.ondisk.ObjectRange;
import com.peldavik.data.replica.ReplicationOperation;
import com.peldavik.data.replication2.AbstractQueuedFile;
import com.peldavik.data.replication2.FileAction;
import com.peldavik.data.replication2.FileState;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.data.replication2.ReplicaConnectionFactory;
import com.peldavik.data.replication2.StateChangeOptions;
import com.peldavik.data.replication2.ReplicationStage;
import com.peldavik.flease.Lease;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.Counter2;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat;
import com.peldavik.proto.STORAGESERVICEREPLICATION$ReplicatedFileLockList;
import com.peldavik.proto.FILEDATAMODEL$OnDiskFormat$Extensions;
import com.peldavik.proto.FILEDATAMODEL$ReplicaSet;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * A file opened on a device: its replica set and replica role (the connection), the operations
 * waiting for the file to be opened, its lease and primary, its locks and the references of the
 * requests and replication steps working on it. It is the entry of the device's open file table
 * and, once a storage operation touched it, has its on-disk file open in the device's file table.
 */
public class CapabilityRequest extends AbstractQueuedFile implements OpenFile {
    private static final TimeConstant replicaRpcTimeout =
            new TimeConstant("data.replication.rpcTimeout", 10, TimeUnit.SECONDS);

    private final Counter2 lockRequestMetric;
    private final ObjectRange layout;
    private final boolean reducedGuardCycle;
    private final boolean referenceTracing;

    private volatile FILEDATAMODEL$ReplicaSet replicaSet;
    private volatile ConfigHelper primary;
    private volatile Lease lease = Lease.NONE;
    private volatile String openType;
    private volatile long fileSize;
    private volatile boolean noExtend;
    private volatile long primaryEpoch;
    private volatile boolean locked;
    private volatile boolean deleted;
    private volatile boolean closing;
    private volatile boolean detached;
    private volatile RPC$RPCHeader$ErrorResponse failure;
    private volatile DeviceFileTable fileTable;
    private final LockList locks = new LockList();
    private volatile STORAGESERVICEREPLICATION$ReplicatedFileLockList replicatedLocks =
            STORAGESERVICEREPLICATION$ReplicatedFileLockList.getDefaultInstance();
    private int references;
    private int openAttempts;
    private long lastAccess = TimeSync.getMillis();
    private long lastDanglingAccess;
    private long lastVisitMicros;
    private long lastRetainedMicros;

    public CapabilityRequest(Counter2[] stateCounters, Counter2 lockRequestMetric, ByteString fileId,
            ConfigHelper device, FILEDATAMODEL$OnDiskFormat format, FILEDATAMODEL$ReplicaSet replicaSet,
            boolean reducedGuardCycle, int queueLimit, boolean referenceTracing) {
        super(fileId, device, stateCounters, queueLimit);
        this.lockRequestMetric = lockRequestMetric;
        this.layout = new ObjectRange(format);
        this.replicaSet = replicaSet;
        this.reducedGuardCycle = reducedGuardCycle;
        this.referenceTracing = referenceTracing;
    }

    /** The file id of a lease cell key ("file/<id>"). */
    public static ByteString extractFileId(ByteString cellKey) {
        return FileIdentity.stripPrefix(cellKey);
    }

    // identity

    @Override
    public ByteString getKey() {
        return getFileIdBytes();
    }

    public FileIdentity getFileIdentity() {
        return this;
    }

    public long getDeviceId() {
        return device.getDeviceId();
    }

    /** The device the file is open on. */
    public ConfigHelper getTargetDevice() {
        return device;
    }

    public ConfigHelper getServiceId() {
        return device;
    }

    public String getDeviceUuid() {
        return device.toString();
    }

    public String getUuid() {
        return device.toString();
    }

    // layout

    @Override
    public ObjectRange getFormat() {
        return layout;
    }

    public ObjectRange getLayout() {
        return layout;
    }

    public ObjectRange getFileLayout() {
        return layout;
    }

    public ObjectRange getFileMetadata() {
        return layout;
    }

    public FILEDATAMODEL$OnDiskFormat getOnDiskFormat() {
        return layout.toOnDiskFormat();
    }

    public FILEDATAMODEL$OnDiskFormat getObjectInfo() {
        return layout.toOnDiskFormat();
    }

    public FILEDATAMODEL$OnDiskFormat getCapabilityOwner() {
        return layout.toOnDiskFormat();
    }

    public boolean isEcFile() {
        return layout.getExtensions() == FILEDATAMODEL$OnDiskFormat$Extensions.EC_COMMIT_IDS;
    }

    // replica set and role

    public FILEDATAMODEL$ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    @Override
    public void setReplicaSet(FILEDATAMODEL$ReplicaSet replicaSet) {
        this.replicaSet = replicaSet;
    }

    /** Takes a newer replica set; the replication stage syncs the replicas with it. */
    @Override
    public void updateReplicaSet(FILEDATAMODEL$ReplicaSet newSet, ReplicationStage stage) {
        FILEDATAMODEL$ReplicaSet current = replicaSet;
        if (newSet.getVersion() > current.getVersion()) {
            List oldReplicas = getReplicas();
            replicaSet = newSet;
            stage.handleGrant(this, oldReplicas);
        }
    }

    public long getReplicaSetVersion() {
        return replicaSet.getVersion();
    }

    public void setReplicaSetVersion(long version) {
        replicaSet = replicaSet.toBuilder().setVersion(version).build();
    }
    /** The other replicas of the file; null if this device is no longer part of its replica set. */
    public List<ConfigHelper> getReplicas() {
        FILEDATAMODEL$ReplicaSet set = replicaSet;
        if (set == null || !set.getDeviceIdList().contains(device.getDeviceId())) {
            return null;
        }
        List<ConfigHelper> result = new ArrayList<>(set.getDeviceIdCount());
        for (long id : set.getDeviceIdList()) {
            if (id != device.getDeviceId()) {
                result.add(new ConfigHelper(id, DIRTYPES$ServiceOrDeviceType.DATA_DEVICE));
            }
        }
        return result;
    }

    /** The replicated state of the file kept here: its lock list (the primary's authority). */
    public CapabilityRequest getState() {
        return this;
    }

    /** The lock list of the file, as the replicas exchange it. */
    public STORAGESERVICEREPLICATION$ReplicatedFileLockList getAuthority() {
        return replicatedLocks;
    }

    public void applyLocks(STORAGESERVICEREPLICATION$ReplicatedFileLockList lockList) {
        this.replicatedLocks = lockList;
    }

    /** The state the replicated lock list is applied to (this file). */
    public CapabilityRequest getLocks() {
        return this;
    }

    /** The primary epoch the file's primary was (re)set with. */
    public void setEpoch(long primaryEpoch) {
        this.primaryEpoch = primaryEpoch;
    }

    public long getEpoch() {
        return primaryEpoch;
    }

    /**
     * Replaces the connection in the expected state by an unknown one, so that the next operation
     * opens the file again; false if the state was another.
     */
    public boolean tryChangeState(FileState expected, StateChangeOptions options)
            throws ErrorResponseException {
        return setOperations(expected, ReplicaConnectionFactory.createUnknown(), options.getAction());
    }

    public ConfigHelper getPrimary() {
        return primary;
    }

    public void setPrimary(ConfigHelper primary) {
        this.primary = primary;
    }

    /** Whether the lease naming the primary has run out. */
    public boolean isPrimaryOutdated() {
        return !lease.hasNoTimeout() && !lease.isValid();
    }

    public void setLease(Lease lease) {
        this.lease = lease == null ? Lease.NONE : lease;
    }

    /** Whether this device is the file's primary under a valid lease. */
    public boolean hasAuthority() {
        return device.equals(primary) && !isPrimaryOutdated();
    }

    public void setOpenType(String openType) {
        this.openType = openType;
    }

    public void recordOpenAttempt() {
        synchronized (this) {
            openAttempts++;
        }
    }

    public FileSession openSession() {
        return new FileSession(this);
    }

    /** Whether the file has no data on this device yet. */
    boolean isNewOnDisk() {
        DeviceFileTable table = fileTable;
        return table != null && table.isNewFile(getFileId(), layout);
    }

    public void failOperations(long replicaSetVersion, RPC$RPCHeader$ErrorResponse error,
            QuorumError replicaState, OperationContext ctx) {
        failPendingOperations(error, replicaState);
    }

    public void rejectOperations(int replicaSetVersion, RPC$RPCHeader$ErrorResponse error,
            OperationContext ctx) {
        failPendingOperations(error, null);
    }

    @Override
    public void setFailure(long replicaSetVersion, RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        this.failure = error;
        failPendingOperations(error, null);
    }

    // on-disk file

    public FileOnDisk openFile(DeviceFileTable table)
            throws IOException, ErrorResponseException, LogicalSizeMismatchException {
        this.fileTable = table;
        touch();
        return table.open(getFileId(), layout);
    }

    /** The on-disk file if it is open, else null. */
    public FileOnDisk getOpenFile() {
        DeviceFileTable table = fileTable;
        return table == null ? null : table.get(getFileId());
    }

    /** Closes the on-disk file; returns whether it was open. */
    public boolean closeFile(boolean deletedFile) throws IOException {
        DeviceFileTable table = fileTable;
        return table != null && table.close(getFileId(), deletedFile);
    }

    public void updateFileSize(long size) {
        this.fileSize = size;
    }

    @Override
    public long getSize() {
        return fileSize;
    }

    public void setNoExtend(boolean noExtend) {
        this.noExtend = noExtend;
    }

    /** Whether the file must not grow (the capability does not allow extending it). */
    public boolean isOutOfQuota() {
        return noExtend;
    }

    public long getTimeout(long attempt) {
        return replicaRpcTimeout.getInMs() * (attempt + 1);
    }

    // locks

    public LockList getLockSet() {
        return locks;
    }

    @Override
    public boolean hasLocks() {
        return locked || !locks.isEmpty();
    }

    void setLocked(boolean locked) {
        this.locked = locked;
    }

    // references and closing

    /**
     * An operation on the file's data: the file counts as accessed (not a reference alone: a lease
     * renewal's kept a large replicated file open, and its lease renewed, for ever).
     */
    private synchronized void touch() {
        lastAccess = TimeSync.getMillis();
    }

    private synchronized boolean addReference(boolean evenIfClosing) {
        if (detached || (closing && !evenIfClosing)) {
            return false;
        }
        references++;
        return true;
    }

    synchronized void releaseReference() {
        references--;
        notifyAll();
    }

    @Override
    public FileHandle getFileHandle() {
        return addReference(false) ? new FileHandle(this) : null;
    }

    @Override
    public FileLocation getLocation(boolean evenIfClosing) {
        return addReference(evenIfClosing) ? new FileLocation(this) : null;
    }
    @Override
    public synchronized boolean isInUse() {
        return references > 0 || !isQueueEmpty();
    }

    @Override
    public CloseHandle tryClose(long timeoutMs, OpenFileTable table, ResultHandler callback) {
        synchronized (this) {
            if (closing || detached) {
                return null;
            }
            closing = true;
            long deadline = System.currentTimeMillis() + timeoutMs;
            try {
                while (references > 0 && System.currentTimeMillis() < deadline) {
                    wait(Math.max(1L, deadline - System.currentTimeMillis()));
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (references > 0) {
                lastDanglingAccess = TimeSync.getMillis();
            }
        }
        return new CloseHandle(this, table, callback);
    }

    synchronized void abortClose() {
        closing = false;
    }

    /** The file leaves the open file table: its state is cleared. */
    void detach() {
        synchronized (this) {
            detached = true;
            stale = true;
        }
        clearOperations();
    }

    @Override
    public boolean isClosed() {
        return closing || detached;
    }

    @Override
    public boolean isDetached() {
        return detached;
    }

    /** Whether the file is closed or removed from the device. */
    public boolean isFinished() {
        return detached || deleted;
    }

    /** The file is deleted once its last handle is closed. */
    public void markForDeletion() {
        deleted = true;
    }

    @Override
    public boolean isDeleted() {
        return deleted || getReplicas() == null;
    }

    @Override
    public synchronized long getLastAccess() {
        return lastAccess;
    }

    @Override
    public synchronized long getLastDanglingAccess() {
        return lastDanglingAccess;
    }

    @Override
    public synchronized void markVisited(long nowMicros) {
        lastVisitMicros = nowMicros;
    }

    @Override
    public synchronized void markRetained(long nowMicros) {
        lastRetainedMicros = nowMicros;
    }

    @Override
    public void checkCapability(ClientIdentity identity, CapabilityVerifier verifier,
            FILEDATAMODEL$FileAccessCapability capability) throws ErrorResponseException {
        verifier.verifyCapability(identity, getFileIdBytes(), capability);
    }

    @Override
    public synchronized Map getDetails() {
        Map<String, Object> details = new LinkedHashMap<>();
        details.put("device", device);
        details.put("state", getOperations().getState());
        details.put("replica set", replicaSet == null ? "-" : replicaSet.getDeviceIdList() + " v"
                + replicaSet.getVersion());
        details.put("primary", primary);
        details.put("lease", lease);
        details.put("open type", openType);
        details.put("open attempts", openAttempts);
        details.put("references", references);
        details.put("queued operations", queueSize());
        details.put("size", fileSize);
        details.put("locks", hasLocks());
        details.put("closing", closing);
        details.put("failure", failure == null ? "-" : failure.getErrorMessage());
        details.put("last access", lastAccess);
        details.put("reduced guard cycle", reducedGuardCycle);
        return details;
    }

    @Override
    public String toString() {
        return getFileId() + "@" + device;
    }
}
