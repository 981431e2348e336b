/*
 * Turns a batch result into one of two things. If any request succeeded, the follow-up action
 * runs. Otherwise a classified failure is written to the owner's outcome, which then completes the
 * owner.
 */
package com.peldavik.d.replica;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.fileaggregation.BatchResult;
import com.peldavik.fileaggregation.CopyRateLimiter;
import com.peldavik.fileaggregation.RequestBatch;
import com.peldavik.maintenance.placement.PlacementError;
import com.peldavik.proto.RPC$ErrorType;
import com.peldavik.rpc.RpcChecks;

import java.io.IOException;
import java.util.Arrays;

/**
 * Runs the given action if at least one request of the batch succeeded,
 * otherwise records why the placement failed.
 */
class PlacementResultCallback extends ResultHandler<BatchResult, Void> {

    final Runnable action;
    final PlacementContext owner;

    PlacementResultCallback(PlacementContext owner, Runnable runnable) {
        this.owner = owner;
        action = runnable;
    }
    
    @Override
    public void onSuccess(BatchResult result) {
        if (result.getSuccessCount() > 0) {
            // No completion is signalled on this path.
            action.run();
        } else {
            boolean outdated = false;
            boolean unavailable = false;
            for (IOException e : result.getErrors()) {
                // Every error is scanned, and unavailability outranks outdated, so errors
                // [outdated, TARGET_INACCESSIBLE_ERROR] yield targetUnavailable. With no successes
                // and no errors, the last branch records REPLICA_PLACING_FAILED with the message
                // "[]".
                outdated |= RpcChecks.toErrorResponse(e).getErrorType() == RPC$ErrorType.REPLICA_SET_OUTDATED;
                unavailable |= e == CopyRateLimiter.TARGET_UNAVAILABLE_ERROR || e == RequestBatch.TARGET_INACCESSIBLE_ERROR;
            }
            if (unavailable) {
                owner.outcome.targetUnavailable = true;
            } else if (outdated) {
                owner.outcome.replicaSetOutdated = true;
            } else {
                owner.outcome.failureReason = PlacementError.REPLICA_PLACING_FAILED;
                owner.outcome.errorMessage = Arrays.toString(result.getErrors().toArray());
            }
            owner.completion.succeed(owner.outcome);
        }
    }

    @Override
    public void onFailure(Void ignored) {
        // The error type is Void, so every batch result, failed or not, is expected through
        // onSuccess.
        throw new UnsupportedOperationException("This block should be unreachable.");
    }

}
