/*
 * Queued form of LockReplicationStage.sendLockList: when the file's queue runs it, execute only
 * answers the reply with success and a null result, and sends no lock list itself.
 */
package com.peldavik.data.replication2;

import com.peldavik.data.file.ReplicatedFile;
import com.peldavik.data.lock.LockManager;
import com.peldavik.foundation.execution.Callback;

/**
 * Queued lock operation, answers with success once it is executed.
 */
class ReplicatedLockOperation extends LockOperation {
  ReplicatedLockOperation(LockReplicationStage stage, ReplicatedFile replicatedFile,
      LockManager lockManager, Callback replyHandler) {
    super(stage, replicatedFile, lockManager, replyHandler);
  }

  @Override
  void execute() {
    getCallback().success(null);
  }
}
