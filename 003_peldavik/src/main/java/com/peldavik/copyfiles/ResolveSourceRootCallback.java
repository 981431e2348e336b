/*
 * Handles the lookup of the copy's source root: a directory starts iteration, any other type
 * finishes the task with an invalid argument message, and a failed lookup goes to reportError,
 * which abandons or finishes the task.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class ResolveSourceRootCallback extends ResultHandler {
  final AbstractCopyFilesTask task;

  ResolveSourceRootCallback(AbstractCopyFilesTask task) {
    this.task = task;
  }

  public void onRootResolved(FileMetadataRecord root) {
    if (root.getType() == FileType.DIRECTORY) {
      task.startIteration(root);
    } else {
      task.listener.finish("Invalid argument: " + task.sourcePath.toStringUtf8() + " is not a directory");
    }
  }

  public void onRootFailed(RPC$RPCHeader$ErrorResponse response) {
    task.reportError("Resolving copy root path", response);
  }

  @Override
  public void onSuccess(Object result) {
    onRootResolved((FileMetadataRecord) result);
  }

  @Override
  public void onFailure(Object error) {
    onRootFailed((RPC$RPCHeader$ErrorResponse) error);
  }
}
