/*
 * Wraps one object write as a task for a device's stage. The constructor captures the arguments,
 * and run passes all of them except needsFileOpen and bufferSize to StorageStage.write with the
 * task's own context. The overrides give the scheduler the file id, the object number and whether
 * the task is exclusive. needsFileOpen and bufferSize serve only scheduling and the description.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;
import com.peldavik.proto.GlobalTypes$OSDWriteResponse;

/** An object write, queued: runs the stage operation on the device's stage thread. */
class WriteTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final CapabilityRequest capability;
    private final BlockWriteData blockData;
    private final long expectedVersion;
    private final boolean durable;
    private final boolean verify;
    private final boolean last;
    private final boolean releaseAfter;
    private final boolean skipVerification;
    private final long truncateEpoch;
    private final ReusableBuffer buffer;
    private final EcOptions ecOptions;
    private final GlobalTypes$OSDWriteResponse response;
    private final int epoch;
    private final boolean needsFileOpen;
    private final long bufferSize;

    WriteTask(StorageStage stage, ResponseHandler handler, CapabilityRequest capability, BlockWriteData blockData, long expectedVersion, boolean durable, boolean verify, boolean last, boolean releaseAfter, boolean skipVerification, long truncateEpoch, ReusableBuffer buffer, EcOptions ecOptions, GlobalTypes$OSDWriteResponse response, int epoch, long bufferSize, boolean needsFileOpen) {
        // The task-level callback comes from the same handler that run later answers through, but
        // it is bound to an empty context rather than the context run passes on.
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.capability = capability;
        this.blockData = blockData;
        this.expectedVersion = expectedVersion;
        this.durable = durable;
        this.verify = verify;
        this.last = last;
        this.releaseAfter = releaseAfter;
        this.skipVerification = skipVerification;
        this.truncateEpoch = truncateEpoch;
        this.buffer = buffer;
        this.ecOptions = ecOptions;
        this.response = response;
        this.epoch = epoch;
        this.needsFileOpen = needsFileOpen;
        this.bufferSize = bufferSize;
    }

    @Override
    public void run() {
        stage.write(capability, blockData, expectedVersion, durable, verify, last, releaseAfter, skipVerification, truncateEpoch, buffer, ecOptions, response, epoch, handler, getContext());
    }

    @Override
    public String getKey() {
        return capability.getFileId();
    }

    /**
     * Narrows the file-id key to the written object, so that tasks on one file can be told apart
     * by object number.
     */
    @Override
    public long getSubShard() {
        return blockData.getObjectNumber();
    }

    /**
     * The task is exclusive only when the file still has to be opened; a write to an already open
     * file reports false.
     */
    @Override
    public boolean isExclusive() {
        return needsFileOpen;
    }

    /**
     * Adds the payload size: a bufferSize of 4096 gives the base description followed by " (4096
     * bytes)".
     */
    @Override
    public String describe() {
        return super.describe() + " (" + bufferSize + " bytes)";
    }
}
