package com.peldavik.metadata.mirror;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.attributes.MetadataSession;

/**
 * Supplies the metadata session of one volume; the handler receives the asynchronous result of
 * creating it.
 */
public interface VolumeBackendFactory {

  /**
   * Creates the {@link MetadataSession} for the given volume.
   *
   * @param volumeId of the volume
   * @param handler for handling the async result
   */
  MetadataSession createBackend(ByteString volumeId, ResultHandler handler);
}
