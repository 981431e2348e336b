/*
 * Handles the reply to EraseVolumeTask's request to disconnect a mirrored volume and picks the
 * task's next step; a failed request fails the whole task with the error response.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class DisconnectCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {

  final EraseVolumeTask task;

  DisconnectCallback(EraseVolumeTask task) {
    this.task = task;
  }

  @Override
  public void onSuccess(Void v) {
    // When the progress metrics already report being collected, the size estimate is skipped and
    // file deletion starts directly.
    if (!((EraseProgress) task.task.getProgress()).getVolumeMetrics().hasCollectedMetrics()) {
      task.estimateSizeAndFileCount();
    } else {
      task.initialize();
    }
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    task.failTask("while disconnecting mirrored volume, if any", errorResponse);
  }
}
