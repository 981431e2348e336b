package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import java.util.List;

/**
 * Passes the outcome of the step on to nobody; a failed
 * quorum is answered with its representative error.
 */
class InitResetCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final FileLocation location;
    final PrimaryState primaryState;
    final ReplicatedFileState replicatedFileState;
    final List<ConfigHelper> list;
    final long longValue;

    InitResetCallback(PrimaryReplicaHandler owner, FileLocation location, PrimaryState primaryState, ReplicatedFileState replicatedFileState, List<ConfigHelper> list, long longValue) {
        this.owner = owner;
        this.location = location;
        this.primaryState = primaryState;
        this.replicatedFileState = replicatedFileState;
        this.list = list;
        this.longValue = longValue;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
