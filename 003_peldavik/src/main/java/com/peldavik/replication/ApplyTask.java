package com.peldavik.replication;

import com.peldavik.foundation.ErrorReporter;

/**
 * Runs a listener on an event. Catches Throwable so a failing listener is reported instead of
 * escaping from run().
 */
class ApplyTask implements Runnable {
  final ChangeListener listener;
  final ChangeEvent event;
  final ReplicationNotifier notifier;

  ApplyTask(ReplicationNotifier notifier, ChangeListener listener, ChangeEvent event) {
    this.notifier = notifier;
    this.listener = listener;
    this.event = event;
  }

  @Override
  public void run() {
    try {
      listener.onEvent(event);
    } catch (Throwable t) {
      ErrorReporter.report(t);
    }
  }
}
