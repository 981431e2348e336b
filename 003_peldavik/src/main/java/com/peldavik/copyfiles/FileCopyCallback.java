/*
 * Receives the outcome of copying one file and routes it back to the task: success goes to
 * onFileFinished with the progress, and a failure goes to onFileFinished unless it is an RPC error
 * classified as permanent.
 */
package com.peldavik.copyfiles;

import com.peldavik.core.errors.ErrorClassifier;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.copyfiles2.TaskError;
import com.peldavik.copyfiles2.TaskProgress;
import com.peldavik.copyfiles2.TaskResult;

class FileCopyCallback extends ResultHandler {
  final CopyFileEntry file;
  final AbstractCopyFilesTask task;

  FileCopyCallback(AbstractCopyFilesTask task, CopyFileEntry file) {
    this.task = task;
    this.file = file;
  }

  public void onCopySucceeded(TaskProgress result) {
    task.onFileFinished(file, result);
  }

  public void onCopyFailed(TaskResult error) {
    // A permanent RPC error ends the whole task through reportError, labelled with the name of the
    // failed operation, and the file is not reported through onFileFinished.
    if (error instanceof TaskError && ErrorClassifier.isPermanent(((TaskError) error).getErrorResponse())) {
      TaskError rpcError = (TaskError) error;
      task.reportError(rpcError.getOperation().name(), rpcError.getErrorResponse());
      return;
    }
    task.onFileFinished(file, error);
  }

  @Override
  public void onSuccess(Object result) {
    onCopySucceeded((TaskProgress) result);
  }

  @Override
  public void onFailure(Object error) {
    onCopyFailed((TaskResult) error);
  }
}
