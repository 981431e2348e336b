package com.peldavik.data.replication2;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.capability.FileLocation;
import com.peldavik.data.ec.FileSizeUpdateTracker;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import java.util.List;

/**
 * Answers a primary's truncate once a quorum of the replicas applied it; a failed quorum is
 * answered with its representative error.
 */
class TruncateCallback extends QuorumResponseHandler {
    final PrimaryReplicaHandler owner;
    final FileLocation location;
    final List<ConfigHelper> replicas;
    final long primaryEpoch;
    final ExecutionHandler execution;
    final long truncateEpoch;
    final long truncateFileSize;
    final long replicaSetVersion;

    TruncateCallback(PrimaryReplicaHandler owner, FileLocation location, List<ConfigHelper> replicas, long primaryEpoch, ExecutionHandler execution, long truncateEpoch, long truncateFileSize, long replicaSetVersion) {
        this.owner = owner;
        this.location = location;
        this.replicas = replicas;
        this.primaryEpoch = primaryEpoch;
        this.execution = execution;
        this.truncateEpoch = truncateEpoch;
        this.truncateFileSize = truncateFileSize;
        this.replicaSetVersion = replicaSetVersion;
    }

    @Override
    public void deliver(Object result, OperationContext ctx) {
        // The replicas' file size updates: the agreed one answers the truncate, and once every
        // replica acknowledged, the truncate log is purged up to this truncate's version.
        FileSizeUpdateTracker progress = (FileSizeUpdateTracker) result;
        execution.onSuccess(progress.getFileSizeUpdate(), ctx);
        owner.purgeTruncateLog(location.getFile(), progress, replicas, primaryEpoch, ctx);
    }

    @Override
    public void deliverError(RPC$RPCHeader$ErrorResponse error, OperationContext ctx) {
        execution.onFailure(error, ctx);
    }

    @Override
    public void onFailure(QuorumError error, OperationContext ctx) {
        deliverError(error.getErrorResponse(), ctx);
    }
}
