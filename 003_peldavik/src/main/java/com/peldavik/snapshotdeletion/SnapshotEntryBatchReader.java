/*
 * Pulls up to batchLimit deleted entries from the deleter's iterator in one run and gives them to
 * the callback as a list of FileEntry objects, each built from the entry's payload key, storage
 * descriptor and size.
 */
package com.peldavik.snapshotdeletion;

import com.google.common.collect.ImmutableList;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;
import com.peldavik.metadata.store.keyvalue.accounting.DeletedFile;
import com.peldavik.proto.FILEDATAMODEL$FileStorageDescriptor;

class SnapshotEntryBatchReader extends LocalRequest {

  final int batchLimit;
  final SnapshotEntryDeleter deleter;

  SnapshotEntryBatchReader(SnapshotEntryDeleter deleter, String volumeName, int pageSize,
      Operation query, int limit) {
    super(volumeName, pageSize, query);
    this.deleter = deleter;
    this.batchLimit = limit;
  }

  @Override
  public void execute(ResultHandler callback) {
    ImmutableList.Builder entries = ImmutableList.builder();
    try {
      int numItems = 0;
      // Every deleteNext call counts toward the limit, null results included, so with a limit of 3
      // and results A, null, B the batch holds 2 entries.
      while (numItems < batchLimit && !deleter.iterator.isFinished()) {
        DeletedFile nextEntry = deleter.iterator.deleteNext();
        ++numItems;
        if (nextEntry != null) {
          EntryKey key = new EntryKey(nextEntry.getPayload(), deleter.comparator);
          FILEDATAMODEL$FileStorageDescriptor fileStorageDesc =
              deleter.metadata.getDescriptor(nextEntry);
          entries.add(new FileEntry(key, fileStorageDesc, nextEntry.getMetadata().getSize()));
        }
      }
      callback.succeed(entries.build());
    } catch (ErrorResponseException e) {
      // Entries read before the exception are dropped; only the error response reaches the
      // callback.
      callback.fail(e.getErrorResponse());
    }
  }
}
