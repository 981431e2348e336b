package com.peldavik.metadata.asyncreplication;

import com.peldavik.foundation.logging.Logging;

/** Runs the ready jobs of an AsyncFileDeleter. A job whose deletion does not succeed
 *  is recorded as retried and queued again. */
public class DeleteJobRunner implements Runnable {
  private final AsyncFileDeleter deleter;
  final AsyncFileDeleter owner;

  public DeleteJobRunner(AsyncFileDeleter deleter, AsyncFileDeleter owner) {
    this.owner = owner;
    this.deleter = deleter;
  }

  @Override
  public void run() {
    try {
      FileDeleteRetry job = deleter.takeReadyJob();
      // Loops until takeReadyJob returns null. A job re-queued here comes back in the same run
      // only if it has no retry pending.
      while(true) {
        if (job == null) {
          return;
        }
        if (!job.deleteFileOnDispatcher()) {
          // Deletion did not succeed, queue the job again for a later retry
          job.recordRetry();
          deleter.addJob(job);
        }
        job = deleter.takeReadyJob();
      }
    } catch (Throwable e) {
      Logging.logMessage(Logging.LEVEL_WARN, this,
              "Async replication start delete task failed with unexpected exception: %s; Will automatically retry.",
              e);
      e.printStackTrace();
    }
  }

}
