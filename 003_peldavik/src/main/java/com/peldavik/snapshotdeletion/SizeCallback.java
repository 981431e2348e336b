/*
 * Stores the volume's file count and byte size in the task's progress metrics. It then either ends
 * the task at once when there are no files or starts file deletion through initialize; a failed
 * request fails the task.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.SizeAndFileCount;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SizeCallback extends ResultHandler<SizeAndFileCount, RPC$RPCHeader$ErrorResponse> {

  final EraseVolumeTask task;

  SizeCallback(EraseVolumeTask task) {
    this.task = task;
  }

  @Override
  public void onSuccess(SizeAndFileCount sizeAndFiles) {
    ((EraseProgress) task.task.getProgress()).getVolumeMetrics().setFileCount(sizeAndFiles.getFileCount());
    ((EraseProgress) task.task.getProgress()).getVolumeMetrics().setSizeBytes(sizeAndFiles.getSizeInBytes());
    // For example, a count of 0 calls onExhausted, which finishes the listener without any file
    // iteration.
    if (sizeAndFiles.getFileCount() == 0) {
      task.onExhausted();
    } else {
      task.initialize();
    }
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    task.failTask("fetching volume size and file count", errorResponse);
  }
}
