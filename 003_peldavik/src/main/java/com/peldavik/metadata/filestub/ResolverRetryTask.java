/*
 * Callable that calls FileStubResolver.subscribeToLog again with the same flag. subscribeToLog
 * schedules it one second after a failed subscription, and call returns null.
 */
package com.peldavik.metadata.filestub;

import java.util.concurrent.Callable;

class ResolverRetryTask implements Callable {
  final boolean subscribeFirst;
  final FileStubResolver resolver;

  ResolverRetryTask(FileStubResolver resolver, boolean subscribeFirst) {
    this.resolver = resolver;
    this.subscribeFirst = subscribeFirst;
  }

  public Void runRetry() {
    resolver.subscribeToLog(subscribeFirst);
    return null;
  }

  @Override
  public Object call() {
    return runRetry();
  }
}
