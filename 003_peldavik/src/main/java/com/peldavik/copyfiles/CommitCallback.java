/*
 * Handles the result of committing one copied file: on success the entry goes to copyFileEntry on
 * the owner, and on any failure the owner's failTooManyErrors is called instead.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.SourceFileInfo;

class CommitCallback extends ResultHandler {

  final CopyFilesJob owner;
  final SourceFileInfo commitFile;

  CommitCallback(CopyFilesJob owner, SourceFileInfo commitFile) {
    this.owner = owner;
    this.commitFile = commitFile;
  }

  public void onCommitSucceeded(Void result) {
    owner.copyFileEntry(commitFile);
  }

  public void onCommitFinished(Void result) {
    owner.failTooManyErrors();
  }

  @Override
  public void onSuccess(Object result) {
    onCommitSucceeded((Void) result);
  }

  @Override
  public void onFailure(Object error) {
    onCommitFinished(null);
  }
}
