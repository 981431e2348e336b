/*
 * Handles the result of deleting one snapshot file's data. Each callback carries its FileEntry, so
 * on success the task learns which file finished and with what BatchResult. Any failure fails the
 * whole task.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Reports the deletion of one snapshot file's data back to the task.
 */
class SnapshotFileDeletionCallback extends ResultHandler<BatchResult, RPC$RPCHeader$ErrorResponse> {
  final SnapshotDeletionTask task;
  final FileEntry fileEntry;

  SnapshotFileDeletionCallback(SnapshotDeletionTask task, FileEntry fileEntry) {
    this.task = task;
    this.fileEntry = fileEntry;
  }

  @Override
  public void onSuccess(BatchResult result) {
    task.onFileDeleted(fileEntry, result);
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    task.failTask("deleting snapshot file data", errorResponse);
  }
}
