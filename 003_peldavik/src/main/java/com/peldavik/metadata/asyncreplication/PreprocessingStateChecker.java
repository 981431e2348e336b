/*
 * Answers hasSubscription by looking up the volume with the given UUID in the volume cache. It
 * returns true only while the volume's async replication state names a preprocessing stage other
 * than FINISHED or NONE. A missing volume or a missing replication state is logged as a warning
 * and gives false.
 */
package com.peldavik.metadata.asyncreplication;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.VolumeCache;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState$PreprocessingState;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.mirror.subscription.StreamRegistry;

/** Determines whether a given asynchronously mirrored databases is currently preprocessed by the source */
public class PreprocessingStateChecker implements StreamRegistry {
  private final VolumeCache volumeRegistry;

  public PreprocessingStateChecker(VolumeCache volumeRegistry) {
    this.volumeRegistry = volumeRegistry;
  }

  @Override
  public boolean hasSubscription(String databaseUuid) {
    DIRVOLUMES$RegisteredVolume volume = volumeRegistry
            .getVolume(ByteString.copyFromUtf8(databaseUuid));
    if (volume == null) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
              "Could not find mirrored volume %s.",
              databaseUuid);
      return false;
    }
    DIRVOLUMES$AsyncReplicationState asyncReplicationState = volume
            .getAsyncReplicationState();
    if (asyncReplicationState == null) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
              "Mirrored volume %s has no asynchronous replication state.",
              databaseUuid);
      return false;
    }
    // hasPreprocessingState is checked first, so an unset field gives false instead of being read
    // as its default value.
    return asyncReplicationState.hasPreprocessingState()
            && asyncReplicationState.getPreprocessingState() != DIRVOLUMES$AsyncReplicationState$PreprocessingState.FINISHED
            && asyncReplicationState.getPreprocessingState() != DIRVOLUMES$AsyncReplicationState$PreprocessingState.NONE;
  }
}
