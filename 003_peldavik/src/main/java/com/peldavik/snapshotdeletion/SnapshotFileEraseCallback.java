/*
 * Handles erasing one snapshot file's metadata. On success it hands the erased file, with the same
 * downstream callback, to the owning FileScanner to delete its data. On failure it fails that
 * callback directly, and the owner is not called.
 */
package com.peldavik.snapshotdeletion;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.ErasedFile;
import com.peldavik.metadata.ScannedFile;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Continues with deleting the file data once the snapshot file's metadata was erased.
 */
class SnapshotFileEraseCallback extends ResultHandler<ErasedFile, RPC$RPCHeader$ErrorResponse> {
  final FileScanner owner;
  final ScannedFile deletion;
  final ResultHandler callback;

  SnapshotFileEraseCallback(FileScanner owner, ScannedFile deletion, ResultHandler callback) {
    this.owner = owner;
    this.deletion = deletion;
    this.callback = callback;
  }

  @Override
  public void onSuccess(ErasedFile file) {
    owner.processFile(file, callback);
  }

  @Override
  public void onFailure(RPC$RPCHeader$ErrorResponse errorResponse) {
    // The error is passed on unchanged to whoever waits on this file's deletion.
    callback.fail(errorResponse);
  }
}
