/*
 * Runs one Operation with its callback, then hands control to a Continuation. attach and complete
 * take the same lock, so exactly one side acts: if attach comes first, run resumes the
 * continuation; if the task finishes first, attach returns true and run never resumes it.
 */
package com.peldavik.client;

import com.peldavik.foundation.ErrorReporter;

class AsyncJniTask implements Runnable {
  final MaintenanceClient owner;
  final com.peldavik.foundation.concurrent.ResultHandler callback;
  final Operation operation;
  final String clientName;
  volatile boolean failed = false;
  private boolean completed = false;
  private Continuation continuation = null;

  AsyncJniTask(MaintenanceClient owner, String clientName, Operation op, com.peldavik.foundation.concurrent.ResultHandler callback) {
    this.owner = owner;
    this.clientName = clientName;
    operation = op;
    this.callback = callback;
  }

  @Override
  public void run() {
    try {
      // Set to true exactly when execute returns false, which the operations here do when the work
      // is not finished.
      failed = !(operation.execute(callback));
      if (complete()) {
        continuation.resume();
      }
    } catch (Throwable t) {
      // Anything thrown by the operation or by resume goes to the error reporter instead of ending
      // the thread.
      ErrorReporter.getInstance().uncaughtException(Thread.currentThread(), t);
    }
  }

  synchronized boolean attach(Continuation continuation) {
    this.continuation = continuation;
    return completed;
  }

  private synchronized boolean complete() {
    completed = true;
    return continuation != null;
  }

}
