/*
 * Completes a create-snapshot RPC once the asynchronous snapshot step reports back. On success it
 * logs the result and replies with the version held by the snapshot builder; on failure it
 * forwards the error response unchanged to the same call.
 */
package com.peldavik.metadata;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.MRCMANAGEMENT$CreateSnapshotRequest;
import com.peldavik.proto.MRCMANAGEMENT$CreateSnapshotResponse;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot$Builder;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.rpc.RpcCall;

class CreateSnapshotCallback extends ResultHandler<LogSequenceNumber, RPC$RPCHeader$ErrorResponse> {

    final MRCMANAGEMENT$VolumeSnapshot$Builder snapshotBuilder;
    final MRCMANAGEMENT$CreateSnapshotRequest createSnapshotRequest;
    final RpcCall rpcEndpoint;

    final ManagementRequestHandler parentService;

    CreateSnapshotCallback(
            ManagementRequestHandler parentService,
            MRCMANAGEMENT$VolumeSnapshot$Builder snapshotBuilder,
            MRCMANAGEMENT$CreateSnapshotRequest createSnapshotRequest,
            RpcCall rpcEndpoint) {
        this.parentService = parentService;
        this.snapshotBuilder = snapshotBuilder;
        this.createSnapshotRequest = createSnapshotRequest;
        this.rpcEndpoint = rpcEndpoint;
    }

    @Override
    public void onSuccess(LogSequenceNumber creationVolume) {
        // The log position is optional: a null value drops the suffix, while epoch 3 and sequence
        // 17 append " at 3:17".
        Logging.logMessage(Logging.LEVEL_INFO, this,
                "Created snapshot %d for volume %s%s",
                snapshotBuilder.getVersion(),
                createSnapshotRequest.getVolumeUuid(),
                creationVolume == null ? "" : String.format(" at %d:%d", creationVolume.getEpochNo(),
                        creationVolume.getSequenceNo()));
        // The reply carries only the version read from snapshotBuilder and nothing from the log
        // position, so the builder must already hold the final version when this runs.
        MRCMANAGEMENT$CreateSnapshotResponse response = MRCMANAGEMENT$CreateSnapshotResponse.newBuilder()
                .setVersion(this.snapshotBuilder.getVersion())
                .build();

        rpcEndpoint.sendResponse(response, null);
    }

    @Override
    public void onError(RPC$RPCHeader$ErrorResponse errorResponse) {
        rpcEndpoint.sendErrorResponse(errorResponse);
    }
}
