/*
 * Volume tables a change can come from; VolumeInfoStream skips S3 and maintenance timestamps.
 */
package com.peldavik.registry.streaming;

public enum VolumeType {
  VOLUME_LIFECYCLE,
  VOLUME_S3,
  VOLUME_MAINTENANCE_TIMESTAMPS,
  VOLUME_MIRRORING,
  VOLUME_DATABASE_REPLICATION,
}
