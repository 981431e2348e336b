package com.peldavik.db.replication;

import com.peldavik.replication.ReplicaRequestFactory;

/** Turns the replica UUIDs of stored replica sets into device ids of the given service. */
public class ReplicaSetParser extends ReplicaRequestFactory {
    public ReplicaSetParser(String serviceName) {
        super(serviceName);
    }
}
