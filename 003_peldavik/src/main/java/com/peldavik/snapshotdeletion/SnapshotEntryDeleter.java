/*
 * Feeds snapshot-entry deletion in batches. open sets up the iterator and key comparator from a
 * metadata session, each submit runs a SnapshotEntryBatchReader on the scheduler to drain up to
 * maxBatch entries, and close releases the iterator. open has to run before submit, because submit
 * reads the iterator.
 */
package com.peldavik.snapshotdeletion;

import com.google.protobuf.ByteString;
import com.peldavik.common.common.MaintenanceEndpoint;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.progress.IdSource;
import com.peldavik.task.throttle.LocalRequestScheduler;
import com.peldavik.task.throttle.TaskSubmitter;
import com.peldavik.metadata.FileSystemContext;
import com.peldavik.metadata.attributes.MetadataSession;
import com.peldavik.metadata.store.keyvalue.accounting.SnapshotDeleter;
import com.peldavik.storage.keys.KeyComparator;

public class SnapshotEntryDeleter implements TaskSubmitter, AutoCloseable {

  private final LocalRequestScheduler batchRunner;
  final FileSystemContext metadata;
  private final String volumeName;
  private final int pageSize;
  private final IdSource queryFactory;
  private final ByteString snapshotKey;
  private final String snapshotKeyString;
  private final byte[] startKey;
  /**
   * Package-visible so SnapshotEntryBatchReader can read it directly; null until open runs.
   */
  SnapshotDeleter iterator;
  KeyComparator comparator;

  public SnapshotEntryDeleter(LocalRequestScheduler batchRunner, FileSystemContext metadata,
      String volumeName, int pageSize, IdSource queryFactory,
      ByteString snapshotKey, byte[] startKey) {
    this.batchRunner = batchRunner;
    this.metadata = metadata;
    this.volumeName = volumeName;
    this.pageSize = pageSize;
    this.queryFactory = queryFactory;
    this.snapshotKey = snapshotKey;
    // Decoded once, so each submit reuses the same string for both the query and the endpoint.
    this.snapshotKeyString = snapshotKey.toStringUtf8();
    this.startKey = startKey;
  }

  public void open(MetadataSession session) {
    iterator = session.createLegacyFileHandle(startKey);
    comparator = session.getStatistics();
  }

  @Override
  public void submit(int maxBatch, ResultHandler callback) {
    try {
      // A finished iterator ends the sequence with a null result and schedules no new batch.
      if (iterator.isFinished()) {
        callback.succeed(null);
        return;
      }
    } catch (ErrorResponseException e) {
      callback.fail(e.getErrorResponse());
      return;
    }
    batchRunner.submit(new SnapshotEntryBatchReader(this, volumeName, pageSize,
        queryFactory.create(SnapshotOperation.DELETE_SNAPSHOT_ENTRIES.toString(),
            snapshotKeyString, MaintenanceEndpoint.toEndpoint(snapshotKeyString)),
        maxBatch), callback);
  }

  @Override
  public void close() {
    // The null check covers a deleter that is closed without open having run.
    if (iterator != null) iterator.close();
  }
}
