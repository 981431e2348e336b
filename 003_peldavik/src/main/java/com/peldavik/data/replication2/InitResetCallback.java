/*
 * Completes a new primary's initial reset. On success it stops and clears the primary's load-state
 * timer, records replicaSetVersion as the capability's epoch and marks the handler initialized.
 * Only then does it complete the primary state's authority with null. Any error, including a
 * failed quorum, completes that authority with the error and changes nothing else.
 */
package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import java.util.List;

/**
 * Receives the outcome of a new primary's local reset (see PrimaryReplicaHandler.initReset): once it
 * is applied the primary is initialized and its authority established; a failed reset is the local
 * error of the primary state.
 */
class InitResetCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final FileLocation location;
    final PrimaryState primaryState;
    final ReplicatedFileState replicatedFileState;
    final List<ConfigHelper> replicas;
    final long replicaSetVersion;

    InitResetCallback(PrimaryReplicaHandler owner, FileLocation location, PrimaryState primaryState, ReplicatedFileState replicatedFileState, List<ConfigHelper> replicas, long replicaSetVersion) {
        this.owner = owner;
        this.location = location;
        this.primaryState = primaryState;
        this.replicatedFileState = replicatedFileState;
        this.replicas = replicas;
        this.replicaSetVersion = replicaSetVersion;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        // The null check makes a repeated success harmless: the timer is stopped at most once
        // because the field is cleared afterwards.
        if (owner.loadStateTimer != null) {
            owner.loadStateTimer.stop();
            owner.loadStateTimer = null;
        }
        location.getCapability().setEpoch(replicaSetVersion);
        // Set before the authority is answered, so code run from that answer already sees the
        // handler initialized.
        owner.initialized = true;
        primaryState.getAuthority().send(null, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        primaryState.getAuthority().sendError(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
