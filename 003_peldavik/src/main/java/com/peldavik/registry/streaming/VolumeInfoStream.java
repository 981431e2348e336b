/*
 * Streams volume information. onVolumeUpdated publishes the UUID of a changed volume through the
 * VolumeInfoStreamer responder, except for the table types it filters out. Going inactive closes
 * every subscription, and onVolumeBatchEnd keeps VolumeListener's empty default.
 */
package com.peldavik.registry.streaming;

import com.peldavik.common.status.QueueStatistics;
import com.peldavik.common.stream.CredentialNotifier;
import com.peldavik.common.stream.CredentialResponseStream;
import com.peldavik.common.stream.StreamRegistry;
import com.peldavik.proto.DIRVOLUMES$StreamVolumeInfoResponse;
import com.peldavik.registry.database.DatabaseListener;
import com.peldavik.rpc.RpcCall;

import java.util.concurrent.ExecutorService;

public class VolumeInfoStream implements DatabaseListener, VolumeListener {
  private final CredentialNotifier stream;
  private final CredentialResponseStream responder;

  /**
   * Package-private lookup, set through setDatabase before the first volume update.
   */
  VolumeLookup database;

  public VolumeInfoStream(ExecutorService executor) {
    this.stream = new CredentialNotifier("volume info", executor);
    this.responder =
        new VolumeInfoStreamer(this, DIRVOLUMES$StreamVolumeInfoResponse.getDefaultInstance());
  }

  public void setDatabase(VolumeLookup database) {
    this.database = database;
  }

  public void subscribe(String uuid, RpcCall call) {
    stream.subscribe(uuid, call, responder, null);
  }

  @Override
  public void onVolumeUpdated(VolumeType table, String volumeUuid) {
    // Changes from the S3 and maintenance timestamp tables publish nothing. Lifecycle, mirroring
    // and database replication changes fall through to publish. A null table throws
    // NullPointerException here.
    switch (table) {
      case VOLUME_S3:
      case VOLUME_MAINTENANCE_TIMESTAMPS:
        return;
      default:
    }

    assert database != null;
    // The volume UUID alone is the update object handed to the responder.
    responder.publishUpdate(stream, volumeUuid);
  }

  @Override
  public void onActiveChanged(boolean isActive) {
    if (!isActive) {
      stream.closeAll();
    }
  }

  public StreamRegistry getStream() {
    return stream;
  }

  /** The queue statistics of this stream's subscribers, for the queue status page. */
  public QueueStatistics getQueueStats() {
    return stream.getQueueStats();
  }
}
