/*
 * Receives replica placement progress for each volume: ready, replication client fetched, replica
 * list updated, failed or skipped, and onFinished for the whole run.
 */
package com.peldavik.placement.enforce;

import com.peldavik.proto.MRCREPLICATIONServiceClient;
import com.peldavik.registry.placement.VolumePlacement;

import java.util.List;

/**
 * Interface to notify listeners on the replica placement state.
 */
public interface ReplicaPlacementListener {
    void onVolumeReady(VolumePlacement volume);
    void onReplicaFetched(VolumePlacement volume, MRCREPLICATIONServiceClient client);
    void onReplicasUpdated(VolumePlacement volume, List replicas);
    void onVolumeFailed(VolumePlacement volume);
    void onFinished();
    void onVolumeSkipped(VolumePlacement volume);
}
