/*
 * Records the result of an add-replica call in the owning placement's shared outcome. A success
 * adds the file entry to the outcome's files and applies the storage descriptor from the response.
 * A failure sets one outcome field, and then the placement's completion is succeeded with that
 * outcome, so failures travel as data rather than as a failed completion.
 */
package com.peldavik.d.replica;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.MRCMANAGEMENT$AddReplicaResponse;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;

/**
 * Handles the outcome of adding a replica.
 */
class AddReplicaCallback extends ResultHandler<Void, IOException> {

    final MRCMANAGEMENT$AddReplicaResponse response;
    final ReplicaAddition owner;

    AddReplicaCallback(ReplicaAddition owner, MRCMANAGEMENT$AddReplicaResponse response) {
        this.owner = owner;
        this.response = response;
    }

    @Override
    public void onSuccess(Void result) {
        owner.placement.outcome.files.add(owner.fileEntry);
        owner.placement.applyDescriptor(response.getFileStorageDescriptor());
    }

    @Override
    public void onFailure(IOException error) {
        // This is a reference comparison, so only that exact shared error instance counts as
        // target unavailable, and it is tested before the RPC error type is read.
        if (error == CopyRateLimiter.TARGET_UNAVAILABLE_ERROR) {
            owner.placement.outcome.targetUnavailable = true;
        } else if (RpcChecks.toErrorResponse(error).getErrorType() == RPC$ErrorType.REPLICA_SET_OUTDATED) {
            owner.placement.outcome.replicaSetOutdated = true;
        } else {
            owner.placement.outcome.failureReason = PlacementError.REPLICA_PLACING_FAILED;
            owner.placement.outcome.errorMessage = error.toString();
        }
        owner.placement.completion.succeed(owner.placement.outcome);
    }
    
}
