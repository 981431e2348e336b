/*
 * Holds the effective configuration of one volume: the metadata configuration and the snapshot
 * configuration, both fixed at construction. The placement and replication factor getters read
 * through the metadata configuration rather than storing copies.
 */
package com.peldavik.registry.database.dao;

import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeMetadataConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeSnapshotConfiguration;

/**
 * The effective configuration of a volume: where its metadata replicas go and how often it is
 * snapshotted.
 */
public class VolumeSnapshotPolicy {
    private final VOLUMECONFIGURATION$VolumeMetadataConfiguration configuration;
    private final VOLUMECONFIGURATION$VolumeSnapshotConfiguration settings;

    public VolumeSnapshotPolicy(VOLUMECONFIGURATION$VolumeMetadataConfiguration configuration,
            VOLUMECONFIGURATION$VolumeSnapshotConfiguration settings) {
        this.configuration = configuration;
        this.settings = settings;
    }

    public VOLUMECONFIGURATION$VolumeMetadataConfiguration getConfiguration() {
        return configuration;
    }

    /**
     * Reads from the stored metadata configuration, so this getter and the replication factor
     * getter need a non-null configuration. The constructor does not check for null.
     */
    public VOLUMECONFIGURATION$PlacementConfiguration getPlacementConfiguration() {
        return configuration.getPlacementConfiguration();
    }

    public int getReplicationFactor() {
        return configuration.getReplicationFactor();
    }

    public VOLUMECONFIGURATION$VolumeSnapshotConfiguration getSettings() {
        return settings;
    }
}
