/*
 * Queues an inconsistent read of one object. The task carries the capability, object number,
 * buffer limit, lock id, CRC and access-mode checks, cache use, a write response and an access
 * mode. run hands all of these unchanged to the stage's inconsistentRead, together with the
 * handler and the task's context. The queue sees the file id as key and the shard from the caller
 * as sub-shard; the object number is used for neither.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.proto.FILEDATAMODEL$FileAccessCapability$Mode;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;

/** An inconsistent read, queued: runs the stage operation on the device's stage thread. */
class InconsistentReadTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    /**
     * Used only by getSubShard for queue placement; run does not pass the shard to the stage.
     */
    private final long shard;
    private final CapabilityRequest capability;
    private final long objectNumber;
    private final long maxOutBufferSize;
    private final int lockId;
    private final boolean verifyCrc;
    private final boolean checkAccessMode;
    private final boolean useCache;
    private final GlobalTypes$OSDWriteResponse osdResponse;
    private final FILEDATAMODEL$FileAccessCapability$Mode accessMode;

    InconsistentReadTask(StorageStage stage, String fileId, long shard, ResponseHandler handler, CapabilityRequest capability, long objectNumber, long maxOutBufferSize, int lockId, boolean verifyCrc, boolean checkAccessMode, boolean useCache, GlobalTypes$OSDWriteResponse osdResponse, FILEDATAMODEL$FileAccessCapability$Mode accessMode) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.shard = shard;
        this.capability = capability;
        this.objectNumber = objectNumber;
        this.maxOutBufferSize = maxOutBufferSize;
        this.lockId = lockId;
        this.verifyCrc = verifyCrc;
        this.checkAccessMode = checkAccessMode;
        this.useCache = useCache;
        this.osdResponse = osdResponse;
        this.accessMode = accessMode;
    }

    @Override
    public void run() {
        // The order here must match the stage method's parameters. verifyCrc, checkAccessMode and
        // useCache are adjacent booleans, so swapping any two of them would still compile but
        // change behaviour.
        stage.inconsistentRead(capability, objectNumber, maxOutBufferSize, lockId, verifyCrc, checkAccessMode, useCache, osdResponse, accessMode, handler, getContext());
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
