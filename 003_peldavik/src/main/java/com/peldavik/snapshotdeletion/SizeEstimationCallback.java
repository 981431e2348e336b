/*
 * Handles the answer to the size and file count query that opens a snapshot deletion. On success
 * it writes both numbers into the task's progress and then starts the deletion transaction. On
 * failure it fails the task with a description of the failed step.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Stores the estimated size and file count of the volume in the progress, then starts the
 * deletion transaction.
 */
class SizeEstimationCallback extends ResultHandler<SizeAndFileCount, RPC$RPCHeader$ErrorResponse> {
  final SnapshotDeletionTask task;

  SizeEstimationCallback(SnapshotDeletionTask task) {
    this.task = task;
  }

  @Override
  public void onSuccess(SizeAndFileCount sizeAndFiles) {
    // The cast requires the task's progress to be an EraseSnapshotProgress; any other kind throws
    // ClassCastException here.
    EraseSnapshotProgress progress = (EraseSnapshotProgress) task.task.getProgress();
    progress.setFileCount(sizeAndFiles.getFileCount());
    progress.setSizeBytes(sizeAndFiles.getSizeInBytes());
    // The counts are stored first, so the progress already holds them when the transaction starts.
    task.createTransaction();
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    task.failTask("fetching volume size and file count", errorResponse);
  }
}
