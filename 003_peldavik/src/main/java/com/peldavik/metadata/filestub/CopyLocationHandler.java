package com.peldavik.metadata.filestub;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.COPYWORKER$CopyLocation;

/**
 * Receives the source location of a file stub's data and starts the copy; if the location cannot
 * be had, the stub goes back to the pending stubs for the next retry.
 */
class CopyLocationHandler extends ResultHandler<COPYWORKER$CopyLocation, Object> {

    final FileStubCopyDispatcher owner;
    final long stubId;
    final PendingStub stub;
    final boolean isPending;

    CopyLocationHandler(FileStubCopyDispatcher owner, long stubId, PendingStub stub, boolean isPending) {
        this.owner = owner;
        this.stubId = stubId;
        this.stub = stub;
        this.isPending = isPending;
    }

    @Override
    public void onSuccess(COPYWORKER$CopyLocation source) {
        owner.copyStub(stubId, stub, isPending, source);
    }

    @Override
    public void onFailure(Object error) {
        if (!isPending) {
            Logging.logMessage(Logging.LEVEL_INFO, owner, "No source location for file stub %d of volume %s: %s. Will be retried.",
                    stubId, stub.volumeUuid, error);
        }
        owner.mergePending(stubId, stub);
    }
}
