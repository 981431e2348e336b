/*
 * Completes one snapshot-entry erase. On success it records a deleted file of zero bytes in the
 * snapshot progress and hands the entry's file ID to the caller's handler; on failure it forwards
 * the error response unchanged.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class FilterCallback extends ResultHandler<Void, RPC$RPCHeader$ErrorResponse> {

  final SnapshotEntryFilter owner;
  final ResultHandler callback;
  final ScannedFile entry;

  FilterCallback(SnapshotEntryFilter owner, ResultHandler callback, ScannedFile entry) {
    this.owner = owner;
    this.callback = callback;
    this.entry = entry;
  }

  @Override
  public void onSuccess(Void v) {
    ((EraseSnapshotProgress) owner.task.getProgress()).recordFileDeleted(0L);
    callback.succeed(entry.getFileId());
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    callback.fail(errorResponse);
  }
}
