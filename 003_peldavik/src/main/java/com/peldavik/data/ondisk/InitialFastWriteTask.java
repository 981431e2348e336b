/*
 * Queues the first fast write of block data. run passes the capability, block data, the durable,
 * verify and last flags, the data buffer and the EC options to the stage's initialFastWrite. The
 * task is keyed by the capability's file id with the block data's object number as sub-shard, and
 * it is exclusive only when the file still needs opening. describe appends the buffer size, so a
 * task description shows how many bytes it carries.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

/** An initial fast write, queued: runs the stage operation on the device's stage thread. */
class InitialFastWriteTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final CapabilityRequest capability;
    private final BlockWriteData blockData;
    private final boolean durable;
    private final boolean verify;
    private final boolean last;
    private final ReusableBuffer buffer;
    private final EcOptions ecOptions;
    /**
     * needsFileOpen and bufferSize never reach the stage; they serve only isExclusive and
     * describe.
     */
    private final boolean needsFileOpen;
    private final long bufferSize;

    InitialFastWriteTask(StorageStage stage, ResponseHandler handler, CapabilityRequest capability, BlockWriteData blockData, boolean durable, boolean verify, boolean last, ReusableBuffer buffer, EcOptions ecOptions, long bufferSize, boolean needsFileOpen) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.capability = capability;
        this.blockData = blockData;
        this.durable = durable;
        this.verify = verify;
        this.last = last;
        this.buffer = buffer;
        this.ecOptions = ecOptions;
        this.needsFileOpen = needsFileOpen;
        this.bufferSize = bufferSize;
    }

    @Override
    public void run() {
        stage.initialFastWrite(capability, blockData, durable, verify, last, buffer, ecOptions, handler, getContext());
    }

    @Override
    public String getKey() {
        return capability.getFileId();
    }

    @Override
    public long getSubShard() {
        return blockData.getObjectNumber();
    }

    @Override
    public boolean isExclusive() {
        // True exactly when the caller flagged that the file must still be opened; a write to a
        // file that needs no open returns false.
        return needsFileOpen;
    }

    @Override
    public String describe() {
        // Example: a bufferSize of 4096 turns the superclass description D into "D (4096 bytes)".
        return super.describe() + " (" + bufferSize + " bytes)";
    }
}
