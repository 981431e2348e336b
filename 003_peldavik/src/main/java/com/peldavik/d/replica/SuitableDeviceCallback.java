/*
 * Continues a FileRebalancer after the usage tracker's device search. Any storage descriptor in
 * the response is copied onto the file. Then a returned condition, no response, or a suitable
 * device decides whether tryPlace runs again or the rebalancer completes with its outcome. Errors
 * never fail the completion; they complete it with the outcome.
 */
package com.peldavik.d.replica;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.mrc.CorrectionResult;
import com.peldavik.proto.MRCMANAGEMENT$Condition;
import com.peldavik.proto.MRCMANAGEMENT$CorrectionErrorCode;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection;
import com.peldavik.proto.MRCMANAGEMENT$ReplicaCorrection$Action;
import com.peldavik.proto.RPC$POSIXErrno;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Arrays;
import java.util.List;

/**
 * Proceeds to the actual rebalancing, if a suitable target device was
 * identified on one of the storage devices.
 */
class SuitableDeviceCallback extends ResultHandler<CorrectionResult, RPC$RPCHeader$ErrorResponse> {

    final FileRebalancer rebalancer;

    SuitableDeviceCallback(FileRebalancer rebalancer) {
        this.rebalancer = rebalancer;
    }
    
    @Override
    public void onSuccess(CorrectionResult result) {
        if (result.getSuitableResponse() != null
                && result.getSuitableResponse().hasFileStorageDescriptor()) {
            rebalancer.file.setStorageDescriptor(
                    result.getSuitableResponse().getFileStorageDescriptor());
        }

        // With a condition, tryPlace runs again on the updated file; if it refuses, the rebalancer
        // completes here instead of through a later callback.
        if (result.hasCondition()) {
            rebalancer.file.setCondition(result.getCondition());
            if (!rebalancer.tryPlace()) {
                rebalancer.completionCallback.succeed(rebalancer.outcome);
            }
        } else if (result.getSuitableResponse() == null) {
            rebalancer.completionCallback.succeed(rebalancer.outcome);
        } else {
            assert result.getSuitableResponse().getDeviceId() > 0;
            rebalancer.file.setCondition(MRCMANAGEMENT$Condition.REPLICA_SET_DOES_NOT_MATCH_POLICY);
            // The correction adds a replica on the found device and deletes the one on the target
            // device. It is marked CORRECTABLE, and then tryPlace runs again with it set.
            List<MRCMANAGEMENT$ReplicaCorrection> correctiveActions
                    = Arrays.asList(MRCMANAGEMENT$ReplicaCorrection.newBuilder()
                            .setAction(MRCMANAGEMENT$ReplicaCorrection$Action.ADD)
                            .setTargetDeviceId(result.getSuitableResponse().getDeviceId())
                            .build(),
                            MRCMANAGEMENT$ReplicaCorrection.newBuilder()
                            .setAction(MRCMANAGEMENT$ReplicaCorrection$Action.DELETE)
                            .setTargetDeviceId(rebalancer.targetDevice.getDescriptor().getDeviceId())
                            .build());
            rebalancer.file.setCorrection(MRCMANAGEMENT$CorrectionErrorCode.CORRECTABLE,
                    correctiveActions);
            if (!rebalancer.tryPlace()) {
                rebalancer.completionCallback.succeed(rebalancer.outcome);
            }
        }
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        // ENOENT is not logged as unexpected. Every error still completes the rebalancer with its
        // outcome rather than failing it.
        if (error.getPosixErrno() != RPC$POSIXErrno.POSIX_ERROR_ENOENT) {
            Logging.logMessage(Logging.LEVEL_WARN, this,
                    "Task %s of file %s encountered unexpected error %s / %s",
                    rebalancer.taskId, rebalancer.file, error.getErrorMessage(),
                    error.getErrorType());
        }
        rebalancer.completionCallback.succeed(rebalancer.outcome);
    }

}
