package com.peldavik.metadata;

import com.peldavik.db.replication.ReplicaSet;

/** The replica set of a volume database as the service currently knows it. */
public class ReplicaSetHandle {

    private final ReplicaSet replicaSet;

    public ReplicaSetHandle(ReplicaSet replicaSet) {
        this.replicaSet = replicaSet;
    }

    public ReplicaSet getReplicaSet() {
        return replicaSet;
    }

    @Override
    public String toString() {
        return "ReplicaSetHandle(" + replicaSet + ")";
    }
}
