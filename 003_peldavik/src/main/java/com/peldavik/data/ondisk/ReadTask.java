/*
 * Queues one object read of a file shard. The constructor keeps every read argument together with
 * the request's OperationContext, and run forwards them to StorageStage.readExecute. Unlike the
 * other queued tasks here, both the task's callback and the one passed to the stage are built from
 * the request's own context rather than an empty one. Besides keying on the file id, the task
 * reports its shard through getSubShard.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;
import com.peldavik.proto.STORAGESERVICE$ReadEcOptions;

/** An object read, queued: runs the stage operation on the device's stage thread. */
class ReadTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final long shard;
    private final CapabilityRequest capability;
    private final long objectNumber;
    private final long maxOutBufferSize;
    private final int lockId;
    private final boolean verifyCrc;
    private final boolean useCache;
    private final STORAGESERVICE$ReadEcOptions ecOptions;
    private final GlobalTypes$OSDWriteResponse osdResponse;
    private final int epoch;
    private final OperationContext ctx;

    ReadTask(StorageStage stage, String fileId, long shard, ResponseHandler handler, CapabilityRequest capability, long objectNumber, long maxOutBufferSize, int lockId, boolean verifyCrc, boolean useCache, STORAGESERVICE$ReadEcOptions ecOptions, GlobalTypes$OSDWriteResponse osdResponse, int epoch, OperationContext ctx) {
        // toCallback is called again in run with the same ctx, and the stage receives that result
        // rather than this one.
        super(handler.toCallback(ctx));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.shard = shard;
        this.capability = capability;
        this.objectNumber = objectNumber;
        this.maxOutBufferSize = maxOutBufferSize;
        this.lockId = lockId;
        this.verifyCrc = verifyCrc;
        this.useCache = useCache;
        this.ecOptions = ecOptions;
        this.osdResponse = osdResponse;
        this.epoch = epoch;
        this.ctx = ctx;
    }

    @Override
    public void run() {
        // The literal false fills the parameter between verifyCrc and useCache, which this task
        // cannot set. The stage receives only a callback built from the handler, not the handler
        // itself.
        stage.readExecute(capability, objectNumber, maxOutBufferSize, lockId, verifyCrc, false, useCache, ecOptions,
                osdResponse, epoch, handler.toCallback(ctx));
    }

    @Override
    public String getKey() {
        return fileId;
    }

    @Override
    public long getSubShard() {
        return shard;
    }
}
