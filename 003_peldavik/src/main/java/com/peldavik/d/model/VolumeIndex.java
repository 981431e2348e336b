/*
 * Read-only lookups of a per-volume map, sequence number and file statistics by volume id, and of
 * file statistics by device id.
 */
package com.peldavik.d.model;

import com.google.protobuf.ByteString;
import com.peldavik.registry.accounting.DeviceFileStats;

import java.util.Map;

public interface VolumeIndex {
  Map getVolumeMap(ByteString volumeId);

  long getSequence(ByteString volumeId);

  DeviceFileStats getDeviceInfo(long deviceId);

  DeviceFileStats getVolumeInfo(ByteString volumeId);
}
