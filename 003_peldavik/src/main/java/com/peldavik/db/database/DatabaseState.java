package com.peldavik.db.database;

import com.google.protobuf.ByteString;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.proto.DBDATAMODEL$ReplicaSet;

import java.util.NavigableMap;
import java.util.SortedMap;

/**
 * A consistent copy of a database's content at one LSN, as a checkpoint writes it: the key/value
 * pairs of each index, the replica set and optional state of the database's owner.
 */
public class DatabaseState {
    private final LogSequenceNumber lsn;
    private final LogSequenceNumber lastCheckpointLsn;
    private final DBDATAMODEL$ReplicaSet replicaSet;
    private final SortedMap<Integer, NavigableMap<byte[], byte[]>> indexes;
    private ByteString otherState;
    private boolean forced;

    public DatabaseState(LogSequenceNumber lsn, LogSequenceNumber lastCheckpointLsn,
            DBDATAMODEL$ReplicaSet replicaSet, SortedMap<Integer, NavigableMap<byte[], byte[]>> indexes) {
        this.lsn = lsn;
        this.lastCheckpointLsn = lastCheckpointLsn;
        this.replicaSet = replicaSet;
        this.indexes = indexes;
    }

    public LogSequenceNumber getLsn() {
        return lsn;
    }

    /** The replica set, or null for an unreplicated database. */
    public DBDATAMODEL$ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    public SortedMap<Integer, NavigableMap<byte[], byte[]>> getIndexes() {
        return indexes;
    }

    public ByteString getOtherState() {
        return otherState;
    }

    /** Lets a {@link DatabaseListener} add state to be stored in the checkpoint header. */
    public void setOtherState(ByteString otherState) {
        this.otherState = otherState;
    }

    /** Requests a checkpoint even if nothing changed since the last one. */
    public void forceCheckpoint() {
        forced = true;
    }

    /** True iff the state holds changes that the last checkpoint does not. */
    public boolean needsCheckpoint() {
        return forced || lastCheckpointLsn == null || lsn.compareTo(lastCheckpointLsn) > 0;
    }
}
