package com.peldavik.placement.enforce;

import com.peldavik.proto.MRCREPLICATIONServiceClient;
import com.peldavik.registry.placement.VolumePlacement;

/**
 * Container for the target of a volume layout enforcement with an
 * associated volume replication client.
 */
class ReplicaTarget {
    final public VolumePlacement volume;
    final public long generation;
    final public MRCREPLICATIONServiceClient replicationClient;
    public ReplicaTarget(VolumePlacement volume, long generation, MRCREPLICATIONServiceClient replicationClient) {
        this.volume = volume;
        this.generation = generation;
        this.replicationClient = replicationClient;
    }
}
