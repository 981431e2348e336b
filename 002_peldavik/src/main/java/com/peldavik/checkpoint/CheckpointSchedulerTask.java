/*
 * Runs one Checkpointer.updateDatabases pass per scheduler tick; any throwable is reported and
 * swallowed, so one failing pass does not cancel later fixed-delay runs.
 */
package com.peldavik.checkpoint;

import com.peldavik.foundation.ErrorReporter;

/**
 * Task that periodically refreshes all known databases.
 *
 * @see Checkpointer#AUTO_CHECKPOINT_PERIOD
 */
class CheckpointSchedulerTask implements Runnable {
  final Checkpointer checkpointer;

  CheckpointSchedulerTask(Checkpointer checkpointer) {
    this.checkpointer = checkpointer;
  }

  @Override
  public void run() {
    try {
      checkpointer.updateDatabases();
    } catch (Throwable error) {
      ErrorReporter.report(error);
    }
  }
}
