/*
 * Passes replication subscription events for one mirrored volume on to a MetadataWriter. A start
 * creates the stream's entry list with the volume id, source database and targets given at
 * construction, and a state change passes on the enabled flag. A stop only logs a warning. With
 * AsyncCopyListener as the writer, a start creates the stream's file deleter and a state change
 * removes it.
 */
package com.peldavik.metadata.asyncreplication;

import com.peldavik.foundation.logging.Logging;
import com.peldavik.mirror.subscription.SubscriptionListener;

import java.util.List;

/** Forwards stream starts and state changes to a MetadataWriter and logs when the source database was deleted. */
public class AsyncReplicationStreamCallback implements SubscriptionListener {
  private final String volumeId;
  private final String sourceDatabase;
  private final List targets;
  private final MetadataWriter listener;

  public AsyncReplicationStreamCallback(String volumeId, String sourceDatabase, List targets, MetadataWriter listener) {
    this.volumeId = volumeId;
    this.sourceDatabase = sourceDatabase;
    this.targets = targets;
    this.listener = listener;
  }

  @Override
  public void onStarted(String databaseId) {
    this.listener.putEntryList(databaseId, this.volumeId, this.sourceDatabase, this.targets);
  }

  @Override
  public void onStateChanged(String databaseUuid, boolean isEnabled) {
    this.listener.setFlag(databaseUuid, isEnabled);
  }

  @Override
  public void onStopped(String databaseUuid) {
    Logging.logMessage(Logging.LEVEL_WARN, this, "Source database %s was deleted. Please disconnect or delete the " +
            "mirrored volume %s.", sourceDatabase, this.volumeId, databaseUuid);
  }
}
