/*
 * Receives the outcome of a mirrored volume's start. On success it clears the store's pending
 * initial checkpoint, syncs the volume and completes the caller's handler with null. On failure it
 * logs a warning and passes the error on.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Finishes the start of a mirrored volume once its mirror has caught up with the source.
 */
class MirroredInitCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    private final VolumeMetadataStore store;
    private final ResultHandler completionHandler;

    MirroredInitCallback(VolumeMetadataStore store, ResultHandler completionHandler) {
        this.store = store;
        this.completionHandler = completionHandler;
    }

    @Override
    public void handleResult(Object result) {
        store.setInitialCheckpointPending(false);
        store.syncVolume();
        // completionHandler may be null; then the outcome reaches only the store or the log.
        if (completionHandler != null) {
            completionHandler.succeed(null);
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "Starting mirrored volume %s failed: %s", store.getTenantIdString(), error);
        if (completionHandler != null) {
            completionHandler.fail(error);
        }
    }
}
