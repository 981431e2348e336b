package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Starts deleting the volume's files once the metadata layout version is known, i.e. the volume
 * is readable; files are processed in the natural order of their keys.
 */
class IterationStartCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
  final EraseVolumeTask task;

  IterationStartCallback(EraseVolumeTask task) {
    this.task = task;
  }

  @Override
  public void onSuccess(Object layoutVersion) {
    task.startFileIteration(null);
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    task.failTask("reading the metadata layout version", errorResponse);
  }
}
