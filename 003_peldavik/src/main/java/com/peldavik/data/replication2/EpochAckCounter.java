/*
 * Counts the remote replicas' answers to an epoch update and tells the owner through
 * onEpochAcknowledged once the outcome is decided. That happens when quorumSize successes have
 * arrived, or when more failures have arrived than replicaCount minus quorumSize allows. The
 * completed flag is guarded by the monitor, so later answers only bump their counts. The owner is
 * called after the lock is released.
 */
package com.peldavik.data.replication2;

import com.google.protobuf.TextFormat;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

class EpochAckCounter extends ResultHandler {
  final PrimaryState owner;
  final int quorumSize;
  final String fileId;
  final int replicaCount;

  private int failureCount;
  private int successCount;

  private boolean completed;

  EpochAckCounter(PrimaryState owner, int quorumSize, String fileId, int replicaCount) {
    this.owner = owner;
    this.quorumSize = quorumSize;
    this.fileId = fileId;
    this.replicaCount = replicaCount;
    // A quorum of zero needs no counting, and PrimaryState calls onEpochAcknowledged itself in
    // that case, so the counter starts out completed.
    completed = (quorumSize == 0);
  }

  public void onEpochAck(Void v) {      // update epoch returned
    boolean completeIfReady = false;
    synchronized (this) {
      successCount += 1;
      if (completed) {
        // outcome already decided
        return;
      }

      assert quorumSize > 0;
      if (successCount < quorumSize) {
        return;
      }

      assert successCount >= quorumSize;
      completeIfReady = true;
      completed = true;
    }

    if (completeIfReady) {
      owner.onEpochAcknowledged();
    }
  }

  public void onEpochFailure(RPC$RPCHeader$ErrorResponse error) {
    if (Logging.isDebug()) {
      Logging.logMessage(Logging.LEVEL_DEBUG, this,
          "InitBackup/update primary epoch failed on remote replica (f:%s): %s", fileId,
          TextFormat.shortDebugString(error));
    }

    boolean completeIfReady = false;
    synchronized (this) {
      failureCount += 1;
      if (completed) {
        // outcome already decided
        return;
      }

      assert quorumSize > 0;
      // Example with 3 replicas and quorum 2: after one failure 2 acks are still possible, so it
      // returns. A second failure makes the quorum unreachable and decides the outcome.
      if (failureCount <= replicaCount - quorumSize) {
        return;
      }

      assert failureCount > replicaCount - quorumSize;
      completeIfReady = true;
      completed = true;
    }

    if (completeIfReady) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
          "Remote backup init/update primary epoch failed on quorum (f:%s): %s", fileId, TextFormat.shortDebugString(
              error));

      owner.onEpochAcknowledged();
    }
  }

  @Override
  public void handleResult(Object result) {
    onEpochAck((Void) result);
  }

  @Override
  public void handleError(Object error) {
    onEpochFailure((RPC$RPCHeader$ErrorResponse) error);
  }
}
