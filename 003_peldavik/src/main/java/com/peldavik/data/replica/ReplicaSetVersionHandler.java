/*
 * Error path for a file version request. ReplicaTruncateService.fetchFileVersion creates it with
 * the replica set version read from the file handle before the request is sent. onError hands the
 * quorum error and that version to the replication stage, then sends whatever error response the
 * stage returns to the delegate.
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

class ReplicaSetVersionHandler extends DelegatingCallback {

    final ReplicaTruncateService service;
    final CapabilityRequest fileRef;
    final long replicaSetVersion;
    final ReplicaConnection replicaSet;

    ReplicaSetVersionHandler(ReplicaTruncateService service, FileLocation handle,
            ResultHandler callback, CapabilityRequest fileRef, long replicaSetVersion,
            ReplicaConnection replicaSet) {
        super(handle, callback);
        this.service = service;
        this.fileRef = fileRef;
        this.replicaSetVersion = replicaSetVersion;
        this.replicaSet = replicaSet;
    }

    @Override public void onError(QuorumError error, OperationContext context) {
        RPC$RPCHeader$ErrorResponse completion = service.stage.handleOperationError(fileRef, replicaSetVersion,
                error, replicaSet, context);
        // The stage's returned response, not the original quorum error, is what the caller
        // receives.
        getDelegate().sendError(completion, context);
    }
}
