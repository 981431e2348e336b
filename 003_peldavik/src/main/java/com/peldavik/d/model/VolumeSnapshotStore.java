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

  void setSnapshotConfiguration(
      String volumeId, VOLUMECONFIGURATION$VolumeSnapshotConfiguration config);
}
