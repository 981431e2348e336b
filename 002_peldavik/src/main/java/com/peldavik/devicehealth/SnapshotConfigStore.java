package com.peldavik.devicehealth;

import com.peldavik.proto.VOLUMECONFIGURATION$VolumeSnapshotConfiguration;

import java.util.Collection;

public interface SnapshotConfigStore {
    /**
     * The default instance with no fields set; used as the reset value.
     */
    public static final VOLUMECONFIGURATION$VolumeSnapshotConfiguration
            DEFAULT_SNAPSHOT_CONFIGURATION = VOLUMECONFIGURATION$VolumeSnapshotConfiguration.getDefaultInstance();

    public Collection getSnapshots(String volumeUuid);

    public void setSnapshotConfiguration(String volumeUuid,
            VOLUMECONFIGURATION$VolumeSnapshotConfiguration conf);

    /**
     * Resets the snapshot configuration for the given volume to the default.
     * @param volumeUuid  the user volume ID for which the snapshot configuration should be reset
     */
    default void resetSnapshotConfiguration(String volumeUuid) {
        // Reset stores the default configuration explicitly rather than removing the entry.
        setSnapshotConfiguration(volumeUuid, DEFAULT_SNAPSHOT_CONFIGURATION);
    }
}
