/*
 * Pairs a device id with a volume name and encodes the pair as a directory-tree index key.
 */
package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.storage.index.IndexKeys;

class VolumeKey {
  final long deviceId;
  final ByteString volumeName;

  VolumeKey(long deviceId, ByteString volumeName) {
    this.deviceId = deviceId;
    this.volumeName = volumeName;
  }

  byte[] toBytes() {
    return IndexKeys.directoryTreeKey(deviceId, volumeName);
  }

  @Override
  public String toString() {
    // Gives text like 5/name, with the name bytes decoded as UTF-8.
    return deviceId + "/" + volumeName.toStringUtf8();
  }
}
