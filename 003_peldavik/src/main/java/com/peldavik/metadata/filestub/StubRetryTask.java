/*
 * Runs one retry pass of the dispatcher and reports any Throwable instead of throwing it, which
 * keeps the fixed-delay schedule from being cancelled.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.foundation.ErrorReporter;

class StubRetryTask implements Runnable {
    final FileStubCopyDispatcher owner;

    StubRetryTask(final FileStubCopyDispatcher owner) {
      this.owner = owner;
    }

    @Override
    public void run() {
      try {
        owner.retryStubs();
      } catch (Throwable t) {
        ErrorReporter.report(t);
      }
    }
}
