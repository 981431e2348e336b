/*
 * Runnable that hands one DatabaseChange to a ChangeListener; whatever onChange throws is passed
 * to ErrorReporter and never propagates to the thread running the task.
 */
package com.peldavik.replication;

import com.peldavik.foundation.ErrorReporter;
import com.peldavik.replication.database.DatabaseChange;

class ApplyTask implements Runnable {
  final ChangeListener listener;
  final DatabaseChange event;
  final ReplicationNotifier notifier;

  ApplyTask(ReplicationNotifier notifier, ChangeListener listener, DatabaseChange event) {
    this.notifier = notifier;
    this.listener = listener;
    this.event = event;
  }

  @Override
  public void run() {
    try {
      listener.onChange(event);
    } catch (Throwable t) {
      ErrorReporter.report(t);
    }
  }
}
