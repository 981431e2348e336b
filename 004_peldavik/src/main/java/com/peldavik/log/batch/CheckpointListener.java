package com.peldavik.log.batch;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Told about batches written to the local log, e.g. to create the checkpoints they request. */
public interface CheckpointListener {
    void onBatchReady(LogBatch batch);

    void onBatchError(String databaseName, RPC$RPCHeader$ErrorResponse errorResponse);
}
