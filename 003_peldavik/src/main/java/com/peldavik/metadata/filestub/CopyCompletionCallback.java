/*
 * Receives the outcome of one stub copy started by copyStub and passes it to the dispatcher's
 * processStub with the stub id and its pending record.
 */
package com.peldavik.metadata.filestub;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.COPYWORKER$CopyResult;
import com.peldavik.proto.COPYWORKER$CopyResult$CopyStatusType;

class CopyCompletionCallback extends ResultHandler<Void, COPYWORKER$CopyResult>{

  final long fileId;
  final PendingStub pending;
  final FileStubCopyDispatcher owner;

    CopyCompletionCallback(FileStubCopyDispatcher owner, final long fileId, final PendingStub pending) {
      this.owner = owner;
      this.fileId = fileId;
      this.pending = pending;
    }

    @Override
    public void onCopyDone(Void v) {
      owner.processStub(fileId, pending, true);
    }

    @Override
    public void onCopyResult(COPYWORKER$CopyResult result) {
      // CANCELLED produces no call; any other status, asserted to be FINISHED_ENOENT, counts as a
      // failed copy.
      if (result.getCopyStatus() != COPYWORKER$CopyResult$CopyStatusType.CANCELLED) {
        assert result.getCopyStatus() == COPYWORKER$CopyResult$CopyStatusType.FINISHED_ENOENT;
        owner.processStub(fileId, pending, false);
      }
    }
  }
