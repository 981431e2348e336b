package com.peldavik.d.model;

import com.peldavik.proto.VOLUMECONFIGURATION$VolumeSnapshotConfiguration;

import java.util.Collection;

public interface VolumeSnapshotStore {

  public static final VOLUMECONFIGURATION$VolumeSnapshotConfiguration DEFAULT_CONFIGURATION =
      VOLUMECONFIGURATION$VolumeSnapshotConfiguration.getDefaultInstance();

  Collection listSnapshots(String queryVolumeId);

  /**
   * Resetting stores the default instance, which has no fields set, through the normal setter.
   */
  default void resetSnapshotConfiguration(String volumeId) {
    setSnapshotConfiguration(volumeId, DEFAULT_CONFIGURATION);
  }

  /**
   * Told when the snapshot manager created a snapshot of a volume under the given policy
   * settings; the default does nothing (a store that records snapshot times overrides it).
   */
  default void onSnapshotCreated(String volumeUuid,
      VOLUMECONFIGURATION$VolumeSnapshotConfiguration settings) {
  }

  void setSnapshotConfiguration(
      String volumeId, VOLUMECONFIGURATION$VolumeSnapshotConfiguration config);
}
