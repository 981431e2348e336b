package com.peldavik.metadata.attributes.backend;

import com.peldavik.database.store.AccountingStore;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.metadata.attributes.storage.RecoveryRange;
import com.peldavik.metadata.snapshots.SnapshotReference;
import com.peldavik.replication.database.Volume;
import com.peldavik.proto.RPC$ErrorType;

/**
 * Controls the replicated database of one volume: its replica set, its life cycle and the
 * recovery point of a mirror.
 */
public class BackendManager {
    private final VolumeStore store;
    private SnapshotReference snapshot;
    private LogSequenceNumber lastReplicated;
    private LogSequenceNumber lastReplayedCheckpoint;
    private RecoveryRange recoveryRange;

    BackendManager(VolumeStore store) {
        this.store = store;
    }

    private Volume database() throws ErrorResponseException {
        Volume database = store.getDatabaseAccessor().getDatabase();
        if (database == null) {
            throw new ErrorResponseException(RPC$ErrorType.RETRY, "database of volume %s is not open",
                    store.getVolumeName().toStringUtf8());
        }
        return database;
    }

    /** The volume's replica set; readOnly gives a snapshot that is not changed later. */
    public ReplicaSet openReplicaSet(boolean readOnly) throws ErrorResponseException {
        return new ReplicaSet(database().getReplicaSet(!readOnly));
    }

    public void setMirrorVersion(long deviceId, long version, ResultHandler handler) throws ErrorResponseException {
        database().addReplica(Long.toString(deviceId), false);
        handler.succeed(null);
    }

    public void clearMirrorVersion(long deviceId, long version, ResultHandler handler) throws ErrorResponseException {
        database().removeReplica(Long.toString(deviceId), false);
        handler.succeed(null);
    }

    /**
     * Forgets the recovery point and snapshot of a mirror and starts a new log sequence: the
     * database is checkpointed as the timed round does once its log is large enough.
     */
    public void reset() {
        snapshot = null;
        lastReplicated = null;
        lastReplayedCheckpoint = null;
        recoveryRange = null;
        flush();
    }

    /** Waits until this device holds the volume's primary lease. */
    public void prepare() throws ErrorResponseException {
        database().ensurePrimary();
    }

    public void requestStart(String name, ResultHandler handler) {
        try {
            database().start();
            handler.succeed(null);
        } catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
    }

    public void requestStop(String name, ResultHandler handler) {
        try {
            database().stop();
            handler.succeed(null);
        } catch (ErrorResponseException e) {
            handler.fail(e.getErrorResponse());
        }
    }

    /** Writes a checkpoint of the database. */
    public void flush() {
        try {
            database().checkpoint();
        } catch (ErrorResponseException e) {
            throw new IllegalStateException(e);
        }
    }

    public void attachSnapshot(SnapshotReference snapshot) {
        this.snapshot = snapshot;
    }

    public SnapshotReference getSnapshot() {
        return snapshot;
    }

    public void setRecoveryPoint(LogSequenceNumber lastReplicated, LogSequenceNumber lastReplayedCheckpoint,
            RecoveryRange range) throws ErrorResponseException {
        database();
        this.lastReplicated = lastReplicated;
        this.lastReplayedCheckpoint = lastReplayedCheckpoint;
        this.recoveryRange = range;
    }

    public LogSequenceNumber getLastReplicated() {
        return lastReplicated;
    }

    /** The accounting of the volume's directory tree index lives in its attributes index. */
    public AccountingStore getAccountingStore(int directoryTreeIndexId) {
        return store;
    }
}
