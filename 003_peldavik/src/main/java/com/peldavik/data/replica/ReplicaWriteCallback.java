/*
 * Error path for a replica write request. onError passes the quorum error, the file, the write
 * version and the replica connection to the owner's replication stage. It then sends the error
 * response the stage returns to the delegate set up by DelegatingCallback.
 */
package com.peldavik.data.replica;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.replication2.DelegatingCallback;
import com.peldavik.data.replication2.QuorumError;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.foundation.concurrent.ResultHandler;

class ReplicaWriteCallback extends DelegatingCallback {

    final ReplicaConnection replicaSet;
    /**
     * Version passed to the stage with each error.
     */
    final long version;
    final CapabilityRequest fileRef;

    final EcReplicationHandler owner;

    ReplicaWriteCallback(EcReplicationHandler owner, FileLocation handle,
            ResultHandler callback, CapabilityRequest fileRef, long version,
            ReplicaConnection replicaSet) {
        // The handle and client callback are kept by DelegatingCallback; getDelegate() is the
        // route for errors.
        super(handle, callback);
        this.owner = owner;
        this.fileRef = fileRef;
        this.version = version;
        this.replicaSet = replicaSet;
    }

    @Override public void onError(QuorumError error, OperationContext context) {
        RPC$RPCHeader$ErrorResponse completion = owner.stage.handleOperationError(fileRef, version,
                error, replicaSet, context);
        // Whatever error the stage returns is what gets sent, so the error policy stays in the
        // stage.
        getDelegate().sendError(completion, context);
    }
}
