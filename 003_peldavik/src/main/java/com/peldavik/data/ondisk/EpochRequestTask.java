/*
 * Wraps an EpochRequest as a queued task: when the task runs, the request executes against the
 * stage with the epoch fixed at construction, and its return value or error goes to the handler
 * that was also given to the superclass.
 */
package com.peldavik.data.ondisk;

import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.rpc.RpcChecks;

/** An epoch request, queued: runs it on the device's stage thread. */
class EpochRequestTask extends OperationTask {
    private final StorageStage stage;
    private final ResultHandler handler;
    private final int epoch;
    private final EpochRequest request;

    EpochRequestTask(StorageStage stage, ResultHandler handler, int epoch, EpochRequest request) {
        super(handler);
        this.stage = stage;
        this.handler = handler;
        this.epoch = epoch;
        this.request = request;
    }

    @Override
    public void run() {
        try {
            // Any Exception from execute is caught and turned into an RPC error response by
            // RpcChecks, so the handler gets either succeed or fail.
            handler.succeed(request.execute(stage, epoch));
        } catch (Exception e) {
            handler.fail(RpcChecks.toErrorResponse(e));
        }
    }
}
