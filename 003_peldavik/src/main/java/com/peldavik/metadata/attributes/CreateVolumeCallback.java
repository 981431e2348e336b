/*
 * Bridges the completion of a replica set change to the waiting ResultHandler: success hands on
 * the replica set given at construction, and failure logs a warning and passes the error response
 * through unchanged.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.metadata.ReplicaSet;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Reports the outcome of a replica set change of a volume to the caller, with the replica set
 * as changed.
 */
class CreateVolumeCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    private final VolumeMetadataStore store;
    private final ReplicaSet replicas;
    private final ResultHandler target;

    CreateVolumeCallback(VolumeMetadataStore store, ReplicaSet replicas, ResultHandler target) {
        this.store = store;
        this.replicas = replicas;
        this.target = target;
    }

    @Override
    public void handleResult(Object result) {
        // The incoming result is dropped; the caller always gets the replica set captured at
        // construction.
        target.succeed(replicas);
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        Logging.logMessage(Logging.LEVEL_WARN, this, "Replica set change of volume %s failed: %s", store.getTenantIdString(), error);
        target.fail(error);
    }
}
