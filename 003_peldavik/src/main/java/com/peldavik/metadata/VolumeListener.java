/*
 * Callbacks fired when a volume, given by its uuid bytes, is renamed or marked deleted.
 */
package com.peldavik.metadata;

import com.google.protobuf.ByteString;

public interface VolumeListener {
  public void onVolumeRenamed(ByteString volumeUuidBytes);

  public void onVolumeDeleted(ByteString volumeUuidBytes);
}
