/*
 * Queued task that holds a file and flags; when run, it calls FreezeStage.freezeFile with the
 * callback given to QueuedTask at construction.
 */
package com.peldavik.data.storage.stage;

import com.peldavik.data.ReplyCallback;
import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.storage.QueuedTask;

class FreezeTask extends QueuedTask {

  final FreezeStage stage;
  final ReplicatedFile file;
  final int flags;

  FreezeTask(FreezeStage stage, String queueId, ReplyCallback cb, ReplicatedFile dataFileId, int flags) {
    super(queueId, cb);
    this.stage = stage;
    this.file = dataFileId;
    this.flags = flags;
  }

  @Override
  public void run() {
    stage.freezeFile(file, flags, getCallback());
  }

  @Override
  public String getName() {
    return "freezeFile";
  }
}
