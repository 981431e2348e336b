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
    public PendingStub apply(PendingStub t1, PendingStub firstStub) {
      results[0] = t1;
      return (t1.lsn.compareTo(firstStub.lsn) > 0) ? t1 : firstStub;
    }
  }
