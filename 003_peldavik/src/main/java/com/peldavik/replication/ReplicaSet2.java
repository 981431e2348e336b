package com.peldavik.replication;

import com.peldavik.proto.DBDATAMODEL$ReplicaSet;

import java.util.Collection;

/** The replica set of a replicated database as the replication layer hands it out. */
public class ReplicaSet2 extends com.peldavik.db.replication.ReplicaSet {
    public ReplicaSet2(Collection<DeviceId> members, long version) {
        super(members, version);
    }

    public ReplicaSet2(DBDATAMODEL$ReplicaSet proto, ReplicaRequestFactory requestFactory) {
        super(proto, requestFactory);
    }
}
