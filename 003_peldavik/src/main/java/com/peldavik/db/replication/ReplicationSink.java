package com.peldavik.db.replication;

import com.peldavik.replication.ReplicaRequestFactory;

/**
 * The service that receives replicated log entries; decoding entries that carry replica sets
 * names the replicas as device ids of this service.
 */
public class ReplicationSink extends ReplicaRequestFactory {
    public ReplicationSink(String serviceName) {
        super(serviceName);
    }
}
