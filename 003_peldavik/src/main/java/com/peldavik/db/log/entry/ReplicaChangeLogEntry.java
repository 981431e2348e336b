package com.peldavik.db.log.entry;

import com.peldavik.proto.DBDATAMODEL$LogEntry;
import com.peldavik.proto.DBDATAMODEL$ReplicaSet;
import com.peldavik.replication.ReplicaRequestFactory;
import com.peldavik.db.replication.ReplicaSet;

/**
 * Common part of the entries that add or remove one replica: the replica set version and the
 * resulting replica set.
 */
public abstract class ReplicaChangeLogEntry extends LogEntry {
    protected final long version;
    protected final ReplicaSet replicaSet;

    protected ReplicaChangeLogEntry(String name, long primaryDeviceId, ReplicaSet newReplicaSet) {
        super(name, primaryDeviceId);
        this.replicaSet = newReplicaSet;
        this.version = newReplicaSet.getVersion();
    }

    protected ReplicaChangeLogEntry(DBDATAMODEL$LogEntry e, DBDATAMODEL$ReplicaSet newReplicaSet, long version,
            ReplicaRequestFactory requestFactory) {
        super(e);
        this.version = version;
        this.replicaSet = new ReplicaSet(newReplicaSet, requestFactory);
    }

    public long getVersion() {
        return version;
    }

    public ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    public abstract boolean matchesAddedReplica(String replicaUuid);

    public abstract boolean matchesRemovedReplica(String replicaUuid);

    /** The UUID of the added or removed replica. */
    public abstract String getReplicaId();
}
