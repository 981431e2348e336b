/*
 * Continues tmp file cleanup for one file once its destination directory id is known: the id, the
 * copier's file id and the file go to the owner's fileSource.recodeFile, which reports to the
 * delegate. If the id cannot be resolved, the delegate fails with an RPC error naming the file.
 */
package com.peldavik.copyfiles;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.copyfiles2.MappingResult;
import com.peldavik.rpc.RpcChecks;

class ResolveDestinationCallback extends ResultHandler {
  final CopyFilesJob owner;
  final CopyFileEntry file;
  final ResultHandler delegate;

  ResolveDestinationCallback(
      CopyFilesJob owner, CopyFileEntry file, ResultHandler delegate) {
    this.owner = owner;
    this.file = file;
    this.delegate = delegate;
  }

  public void onDestinationIdResolved(Long destinationId) {
    // now that we have the destination id, cleanup tmp files
    owner.fileSource.recodeFile(
        destinationId.longValue(), owner.fileCopier.getFileId(), file, delegate);
  }

  public void onDestinationIdFailed(MappingResult result) {
    // The MappingResult is not included in the error; only the file is named.
    delegate.fail(RpcChecks.error(
        "Cannot resolve destination directory id for the file " + file + " during tmp file cleanup"));
  }

  @Override
  public void onSuccess(Object result) {
    onDestinationIdResolved((Long) result);
  }

  @Override
  public void onFailure(Object error) {
    onDestinationIdFailed((MappingResult) error);
  }
}
