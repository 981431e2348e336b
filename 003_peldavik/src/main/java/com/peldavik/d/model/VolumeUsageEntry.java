/*
 * Immutable record pairing a volume id with a usage value and a generation number. It can only be
 * constructed within this package, and its three final fields are exposed through getters.
 */
package com.peldavik.d.model;

import com.google.protobuf.ByteString;
import com.peldavik.proto.MRCMANAGEMENT$VolumeUsage;

public class VolumeUsageEntry {

  /** Id of volume with this usage. */
  private final ByteString volumeId;

  /** Actual usage value */
  private final MRCMANAGEMENT$VolumeUsage usage;

  private final long generation;

  VolumeUsageEntry(ByteString volumeId, MRCMANAGEMENT$VolumeUsage usage, long generation) {
    this.volumeId = volumeId;
    this.usage = usage;
    this.generation = generation;
  }

  public ByteString getVolumeId() {
    return volumeId;
  }

  public long getGeneration() {
    return generation;
  }

  public MRCMANAGEMENT$VolumeUsage getUsage() {
    return usage;
  }
}
