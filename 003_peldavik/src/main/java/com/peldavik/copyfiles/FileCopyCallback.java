package com.peldavik.copyfiles;

import com.peldavik.core.errors.ErrorClassifier;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.maintenance.copyfiles.engine.CopyError;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.maintenance.copyfiles.engine.CopyResult;
import com.peldavik.maintenance.copyfiles.engine.RpcCopyError;

class FileCopyCallback extends ResultHandler {
  final CopyFileEntry file;
  final AbstractCopyFilesTask task;

  FileCopyCallback(AbstractCopyFilesTask task, CopyFileEntry file) {
    this.task = task;
    this.file = file;
  }

  public void onCopySucceeded(CopyResult result) {
    task.onFileFinished(file, result);
  }

  /**
   * Only a permanent RPC error ends the whole task, reported under the failing step's name. Every
   * other error goes to onFileFinished for this file alone.
   */
  public void onCopyFailed(CopyError error) {
    if (error instanceof RpcCopyError && ErrorClassifier.isPermanent(((RpcCopyError) error).getErrorResponse())) {
      RpcCopyError rpcError = (RpcCopyError) error;
      task.reportError(rpcError.getStep().name(), rpcError.getErrorResponse());
      return;
    }
    task.onFileFinished(file, error);
  }

  @Override
  public void onSuccess(Object result) {
    onCopySucceeded((CopyResult) result);
  }

  @Override
  public void onFailure(Object error) {
    onCopyFailed((CopyError) error);
  }
}
