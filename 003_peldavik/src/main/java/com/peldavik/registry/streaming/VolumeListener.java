package com.peldavik.registry.streaming;

/** Receives notifications about updated volumes. */
public interface VolumeListener {
  /**
   * Informs the object of an updated volume.
   *
   * @param table of the updated volume
   * @param volumeUuid of the updated volume
   */
  public void onVolumeUpdated(VolumeType table, String volumeUuid);

  /** Indicates that the current batch of updates is complete. */
  public default void onVolumeBatchEnd() {

  }
}
