package com.peldavik.data.replication2;

import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives the outcome of loading an object from the other replicas onto this backup and passes
 * it on to next (which writes the object once it is there).
 */
class LoadObjectCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    final BackupOperation owner;
    final com.peldavik.data.ResponseHandler next;
    final CapabilityRequest file;
    final long objectNumber;
    final long objectVersion;

    LoadObjectCallback(BackupOperation owner, com.peldavik.data.ResponseHandler next, CapabilityRequest file,
            long objectNumber, long objectVersion) {
        this.owner = owner;
        this.next = next;
        this.file = file;
        this.objectNumber = objectNumber;
        this.objectVersion = objectVersion;
    }

    @Override
    public void onSuccess(Object result) {
        next.send(result, OperationContext.create());
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        next.sendError(error, OperationContext.create());
    }
}
