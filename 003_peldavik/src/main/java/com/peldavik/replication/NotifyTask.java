/*
 * Runnable that applies one ReplicaAction to one ReplicaInfo; anything thrown is passed to
 * ErrorReporter instead of propagating.
 */
package com.peldavik.replication;

import com.peldavik.foundation.ErrorReporter;

class NotifyTask implements Runnable {
  final ReplicaAction task;
  final ReplicaInfo replica;
  final ReplicationNotifier notifier;

  NotifyTask(
      ReplicationNotifier notifier, ReplicaAction task, ReplicaInfo replica) {
    this.notifier = notifier;
    this.task = task;
    this.replica = replica;
  }

  @Override
  public void run() {
    try {
      task.apply(replica);
    } catch (Throwable t) {
      ErrorReporter.report(t);
    }
  }
}
