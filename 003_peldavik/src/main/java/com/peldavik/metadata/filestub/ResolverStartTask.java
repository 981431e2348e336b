/*
 * Runnable that FileStubResolver.apply submits when the replica becomes primary, so the first
 * subscribeToLog call runs on the executor rather than the caller's thread.
 */
package com.peldavik.metadata.filestub;

class ResolverStartTask implements Runnable {
  final boolean subscribeFirst;
  final FileStubResolver resolver;

  ResolverStartTask(FileStubResolver resolver, boolean subscribeFirst) {
    this.resolver = resolver;
    this.subscribeFirst = subscribeFirst;
  }

  @Override
  public void run() {
    resolver.subscribeToLog(subscribeFirst);
  }
}
