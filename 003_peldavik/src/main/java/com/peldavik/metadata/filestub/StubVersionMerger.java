/*
 * Merge function for the dispatcher's pending map: it stores the replaced stub in the shared
 * one-slot array and keeps the stub with the higher LSN, the new one on ties.
 */
package com.peldavik.metadata.filestub;

import java.util.function.BiFunction;

class StubVersionMerger implements BiFunction<PendingStub, PendingStub, PendingStub> {
    final PendingStub[] results;
    final FileStubCopyDispatcher owner;

    StubVersionMerger(final FileStubCopyDispatcher owner, final PendingStub[] results) {
      this.owner = owner;
      this.results = results;
    }

    @Override
    public PendingStub apply(PendingStub oldStub, PendingStub newStub) {
      results[0] = oldStub;
      return (oldStub.lsn.compareTo(newStub.lsn) > 0) ? oldStub : newStub;
    }
  }
