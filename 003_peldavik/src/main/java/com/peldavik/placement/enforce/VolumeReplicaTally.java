package com.peldavik.placement.enforce;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.peldavik.proto.MRCREPLICATION$GetVolumeReplicaSetResponse;

import java.util.List;
import java.util.Map;

/**
 * Replication procedure helper to collect the replica sets for
 * a given replication unit. Maintains a set of volume / replica
 * pairs to identify the one with the highest version for
 * further processing.
 */
class VolumeReplicaTally {
    // keys to access from the outside
    final public Map<ReplicaTarget, MRCREPLICATION$GetVolumeReplicaSetResponse> replicasByVolume;
    final public List<ReplicaTarget> pending;
    public int failed;
    public int acked;
    public int stale;
    public int unreachable;
    public boolean done;
    
    private final int expectedSize;
    
    public VolumeReplicaTally(int count) {
        replicasByVolume = Maps.newHashMapWithExpectedSize(count);
        pending = Lists.newArrayList();
        expectedSize = count;
    }
    
    /**
     * Returns true in case all volumes were included into the tally state.
     */
    public boolean allAccounted() {
        // Each target is counted once in exactly one bucket. Example: count 5 is satisfied by 2
        // responses, 1 failed, 1 acked and 1 unreachable.
        return replicasByVolume.size() + failed + acked + stale + unreachable == expectedSize;
    }
    
    /**
     * Returns true in case any target failed within preparing the tally
     * state.
     */
    public boolean hasFailures() {
        return failed > 0;
    }
    
    /**
     * Returns true in case all targets acknowledged their replica
     * configuration.
     */
    public boolean allAcked() {
        return acked == expectedSize;
    }
    
    /**
     * Returns the entry with the highest replica set version.
     */
    public Map.Entry<ReplicaTarget, MRCREPLICATION$GetVolumeReplicaSetResponse> latestEntry() {
        // Returns null when no response has been collected. On equal versions the first entry in
        // hash iteration order is kept.
        Map.Entry<ReplicaTarget, MRCREPLICATION$GetVolumeReplicaSetResponse> latest = null;
        for (Map.Entry<ReplicaTarget, MRCREPLICATION$GetVolumeReplicaSetResponse> candidate : this.replicasByVolume.entrySet()) {
            if (latest == null || candidate.getValue().getVersion() > latest.getValue().getVersion()) {
                latest = candidate;
            }
        }
        return latest;
    }
}
