/*
 * Receives entries from the source lister one at a time and decides for each whether it is copied
 * or skipped; a null entry finishes the task through listener.finish(null), and an iteration error
 * goes to reportError.
 */
package com.peldavik.copyfiles;

import com.peldavik.common.copyfiles.CopyAction;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.copyfiles2.CopyFileEntry;
import com.peldavik.copyfiles2.SourceFileInfo;
import com.peldavik.metadata.FileType;
import com.peldavik.proto.RPC;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class SourceIteratorCallback extends ResultHandler {
  final AbstractCopyFilesTask task;

  SourceIteratorCallback(AbstractCopyFilesTask task) {
    this.task = task;
  }

  // A null file means the iteration is complete.
  public void onNextFile(CopyFileEntry file) {
    if (file != null) {
      assert file.getType() != FileType.DIRECTORY;
      // Regular files are always copied, and symlinks are copied unless the action is RECODE; for
      // example a symlink under RECODE is counted as a skipped symlink, and a special file is
      // counted as skipped under any action.
      if (file.getType() != FileType.FILE
          && (file.getType() != FileType.SYMLINK || task.copyAction == CopyAction.RECODE)) {
        if (file.getType() == FileType.SYMLINK) {
          assert task.copyAction == CopyAction.RECODE;
          task.taskState.countSymbolicLinkSkipped();
        } else {
          assert file.isSpecialFile();
          task.taskState.countSkippedSpecialFile();
        }
        // A skipped entry is passed to copyFileEntry without any copy being started.
        task.copyFileEntry((SourceFileInfo) file);
      } else {
        task.processFile(file);
      }
    } else {
      task.listener.finish(null);
    }
  }

  public void onIterationFailed(RPC$RPCHeader$ErrorResponse response) {
    task.reportError("SourceIterator fileCallback", response);
  }

  @Override
  public void onSuccess(Object result) {
    onNextFile((CopyFileEntry) result);
  }

  @Override
  public void onFailure(Object error) {
    onIterationFailed((RPC$RPCHeader$ErrorResponse) error);
  }
}
