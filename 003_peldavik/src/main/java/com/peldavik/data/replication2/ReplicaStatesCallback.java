package com.peldavik.data.replication2;

import com.peldavik.data.capability.FileLocation;
import com.peldavik.foundation.ArrayMap;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives the replica states a new primary asked for (keyed by device, this device included) and
 * goes on with the primary's reset from them; a failed quorum is answered with its representative
 * error.
 */
class ReplicaStatesCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final LatencyTimer timer;
    final FileLocation location;
    final ExecutionHandler execution;
    final long replicaSetVersion;
    final int expectedResponses;

    ReplicaStatesCallback(PrimaryReplicaHandler owner, LatencyTimer timer, FileLocation location, ExecutionHandler execution, long replicaSetVersion, int expectedResponses) {
        this.owner = owner;
        this.timer = timer;
        this.location = location;
        this.execution = execution;
        this.replicaSetVersion = replicaSetVersion;
        this.expectedResponses = expectedResponses;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        timer.stop();
        owner.initReset(location, replicaSetVersion, execution, (ArrayMap) result, expectedResponses, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        timer.stop();
        execution.onFailure(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
