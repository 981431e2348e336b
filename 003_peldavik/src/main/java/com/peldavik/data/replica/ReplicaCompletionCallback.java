package com.peldavik.data.replica;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.replication2.ReplicaConnection;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * This handler forwards the response (success or error) to the client callback and then initiates
 * execution of the next replica operations. It also closes the file handle.
 */
class ReplicaCompletionCallback extends ResponseHandler<Void> {

    final ResultHandler callback;
    final FileLocation handle;
    final CapabilityRequest fileRef;
    final ReplicaConnection replicaSet;

    final EcReplicationHandler owner;

    ReplicaCompletionCallback(EcReplicationHandler owner, ResultHandler callback,
            CapabilityRequest fileRef, ReplicaConnection replicaSet, FileLocation handle) {
        this.owner = owner;
        this.callback = callback;
        this.fileRef = fileRef;
        this.replicaSet = replicaSet;
        this.handle = handle;
    }

    @Override public void onSuccess(Void response, OperationContext context) {

        // Forward completion to client
        try {
            callback.succeed(null);
            // Execute Ops after forwarding response.
            owner.stage.executeOperations(fileRef, replicaSet, context);
        } finally {
            // Closed in finally so the handle is released even when succeed or executeOperations
            // throws.
            handle.close();
        }
    }

    @Override public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext context) {
        // Forward error to client
        try {
            // If fail throws, the queued operations are not run for this response, but the handle
            // is still closed.
            callback.fail(error);
            // Execute Ops after forwarding response.
            owner.stage.executeOperations(fileRef, replicaSet, context);
        } finally {
            handle.close();
        }
    }
}
