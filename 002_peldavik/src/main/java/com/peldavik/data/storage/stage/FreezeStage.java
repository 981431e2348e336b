/*
 * Freezes a file's object file, either inline when the context requires it or through a FreezeTask
 * queued under the file id. freezeFile wraps the call in the device's beginOperation and
 * endOperation, applies the flags first and passes the result of freeze() to the callback.
 * Exceptions go to handleError.
 */
package com.peldavik.data.storage.stage;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.storage.ObjectFile;
import com.peldavik.data.storage.StorageStage;
import com.peldavik.foundation.concurrent.Callback;
import com.peldavik.foundation.concurrent.ExecutionContext;

public class FreezeStage extends BaseStage {

  public FreezeStage(StorageStage storageStage) {
    super(storageStage);
  }

  public void submitFreeze(final ReplicatedFile dataFileId, final int flags,
                           final ReplyCallback cb, ExecutionContext executionContext) {
    if (executionContext.mustRunInline()) {
      freezeFile(dataFileId, flags, cb.forContext(executionContext));
      return ;
    }
    submit(new FreezeTask(this, dataFileId.getFileId(), cb, dataFileId, flags));
  }

  /**
   * Package-visible so that FreezeTask can call it when the queue runs the task.
   */
  final void freezeFile(final ReplicatedFile dataFileId, final int flags, Callback cb) {
    try {
      getDevice().beginOperation();
      final ObjectFile asv = getObjectFile(dataFileId);
      applyFlags(flags, asv);
      cb.complete(asv.freeze());
    } catch (Exception e) {
      handleError(dataFileId, "freezeFile", e, cb);
    } finally {
      getDevice().endOperation();
    }
  }
}
