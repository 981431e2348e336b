package com.peldavik.checkpoint;

import com.peldavik.foundation.ErrorReporter;

/** A task that continuously takes new checkpoint jobs from the front of the queue. */
class CheckpointLoopTask implements Runnable {
  final Checkpointer checkpointer;
  CheckpointLoopTask(Checkpointer checkpointer) {
    this.checkpointer = checkpointer;
  }

  @Override
  public void run() {
    // Submitted once by start; an uncaught error ends the loop for good and is only logged.
    try {
      checkpointer.runLoop();
    } catch (Throwable error) {
      ErrorReporter.report(error);
    }
  }
}
