/*
 * Describes an asynchronous maintenance request for an erasure-coding rebuild state. The
 * LocalRequest base carries the task name, priority and operation. When it runs, execute hands the
 * stored open response and segment offset, together with the caller's handler, to the native
 * client's fetchRebuildState, so the result arrives through that handler rather than as a return
 * value.
 */
package com.peldavik.client;

import com.google.protobuf.ByteString;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.MRCLOWLEVEL$openResponse;
import com.peldavik.task.operation.Operation;
import com.peldavik.task.throttle.LocalRequest;

/** Asks the native client for the erasure-coding rebuild state of an opened file (asynchronously). */
class GetEcRebuildStateTask extends LocalRequest {
    final MaintenanceClient owner;
    final ByteString rebuildTargets;
    final long segmentOffset;
    final MRCLOWLEVEL$openResponse file;
    final long toVersion;

    GetEcRebuildStateTask(MaintenanceClient owner, String taskName, int priority, Operation operation,
            ByteString rebuildTargets, long segmentOffset, MRCLOWLEVEL$openResponse file, long toVersion) {
        super(taskName, priority, operation);
        this.owner = owner;
        this.rebuildTargets = rebuildTargets;
        this.segmentOffset = segmentOffset;
        this.file = file;
        this.toVersion = toVersion;
    }

    @Override
    public void execute(ResultHandler handler) {
        owner.nativeClient.fetchRebuildState(file, segmentOffset, handler);
    }
}
