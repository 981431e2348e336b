/*
 * Queues a combined truncate and write for one file. The constructor turns the handler into the
 * task's callback with an empty context and keeps the truncate sizes, truncate log, block data,
 * buffer and EC options. run forwards them, with the handler and the task's context, to
 * StorageStage.truncateAndWrite. The task is keyed by file id and declared exclusive.
 */
package com.peldavik.data.ondisk;

import com.peldavik.data.ResponseHandler;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.data.ec.EcOptions;
import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.foundation.concurrent.OperationContext;
import com.peldavik.foundation.concurrent.OperationTask;

import java.util.List;

/** A write combined with a truncate, queued: runs the stage operation on the device's stage thread. */
class TruncateAndWriteTask extends OperationTask {
    private final StorageStage stage;
    private final ResponseHandler handler;
    private final String fileId;
    private final CapabilityRequest capability;
    private final long expectedVersion;
    private final boolean durable;
    private final long newEofSize;
    private final long oldEofSize;
    private final List truncateLog;
    private final BlockWriteData blockData;
    /**
     * The buffer is only handed on to the stage; the task itself neither reads it nor releases it.
     */
    private final ReusableBuffer buffer;
    private final EcOptions ecOptions;
    private final boolean last;
    private final int epoch;
    /**
     * Used only by describe and never passed to the stage.
     */
    private final long bufferSize;

    TruncateAndWriteTask(StorageStage stage, String fileId, ResponseHandler handler, CapabilityRequest capability, long expectedVersion, boolean durable, long newEofSize, long oldEofSize, List truncateLog, BlockWriteData blockData, ReusableBuffer buffer, EcOptions ecOptions, boolean last, int epoch, long bufferSize) {
        super(handler.toCallback(OperationContext.empty()));
        this.stage = stage;
        this.handler = handler;
        this.fileId = fileId;
        this.capability = capability;
        this.expectedVersion = expectedVersion;
        this.durable = durable;
        this.newEofSize = newEofSize;
        this.oldEofSize = oldEofSize;
        this.truncateLog = truncateLog;
        this.blockData = blockData;
        this.buffer = buffer;
        this.ecOptions = ecOptions;
        this.last = last;
        this.epoch = epoch;
        this.bufferSize = bufferSize;
    }

    @Override
    public void run() {
        stage.truncateAndWrite(capability, expectedVersion, durable, newEofSize, oldEofSize, truncateLog, blockData, buffer, ecOptions, last, epoch, handler, getContext());
    }

    @Override
    public String getKey() {
        return fileId;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    @Override
    public String describe() {
        // Appends the size to the inherited description, so a 4096-byte write shows whatever
        // super.describe returns followed by " (4096 bytes)".
        return super.describe() + " (" + bufferSize + " bytes)";
    }
}
