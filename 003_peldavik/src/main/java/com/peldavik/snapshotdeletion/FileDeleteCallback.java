/*
 * Receives the result of deleting one file's data. The file leaves the in-flight set, progress
 * records either a full deletion or a replica error, and the pool is given the file's key; a
 * failed request fails the task.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.FileRecord;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class FileDeleteCallback extends ResultHandler<BatchResult, RPC$RPCHeader$ErrorResponse> {

  final EraseVolumeTask task;
  final FileRecord file;

  FileDeleteCallback(EraseVolumeTask task, FileRecord file) {
    this.task = task;
    this.file = file;
  }

  @Override
  public void onSuccess(BatchResult result) {
    task.filesInFlight.remove(file);
    // Any failed replica counts the file as a replica error instead of as deleted, so its bytes
    // are not added.
    if (result.getFailureCount() <= 0) {
      ((EraseProgress) task.task.getProgress()).recordFileDeleted(file);
    } else {
      ((EraseProgress) task.task.getProgress())
          .recordReplicaError(file, result);
    }
    task.fileIterator.finish(file.getKey());
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    task.failTask("during file deletion", errorResponse);
  }
}
