/*
 * Ends the failure handling for one file after the attempt to delete its tmp file: both outcomes
 * record the same error on the owner's task state, as a commit error when deleteSource is set and
 * as a copy error otherwise, passing the path and delegate along.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Records the failed file once the attempt to delete its tmp file has completed,
 * whether the deletion succeeded or not.
 */
class TmpFileDeleteCallback extends ResultHandler {
  final CopyFilesJob owner;
  /**
   * Chooses between recordCommitError and recordCopyError in both outcomes.
   */
  final boolean deleteSource;
  final CopyFileEntry file;
  final String path;
  final ResultHandler delegate;

  TmpFileDeleteCallback(
      CopyFilesJob owner, boolean deleteSource,
      CopyFileEntry file, String path, ResultHandler delegate) {
    this.owner = owner;
    this.deleteSource = deleteSource;
    this.file = file;
    this.path = path;
    this.delegate = delegate;
  }

  public void onDeleteSucceeded(Void result) {
    if (deleteSource) {
      owner.taskState.recordCommitError(file, path, delegate);
    } else {
      owner.taskState.recordCopyError(file, path, delegate);
    }
  }

  public void onDeleteFailed(RPC$RPCHeader$ErrorResponse err) {
    // A failure with no errno, or with ENOENT because the tmp file was already gone, is not
    // logged; any other errno is logged as a warning, and the error is recorded either way.
    if (err.getPosixErrno() != null
        && err.getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Failed to delete tmp file for %s: %s", file, err);
    }
    if (deleteSource) {
      owner.taskState.recordCommitError(file, path, delegate);
    } else {
      owner.taskState.recordCopyError(file, path, delegate);
    }
  }

  @Override
  public void onSuccess(Object result) {
    onDeleteSucceeded((Void) result);
  }

  @Override
  public void onFailure(Object error) {
    onDeleteFailed((RPC$RPCHeader$ErrorResponse) error);
  }
}
