/*
 * Handles the outcome of reading one object for a pending load. On success the buffer is written
 * to the local device, unless the file state has dropped the load, in which case the buffer is
 * freed and the load ended. On failure the read is retried at the load's next target device until
 * the attempts run out, and then the load fails as a quorum failure. Every step that touches load
 * state is enqueued on the loader thread.
 */
package com.peldavik.data.objectloader;

import com.peldavik.common.common.ConfigHelper;
import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.data.replication2.objectloader.ObjectLoadErrors;
import com.peldavik.foundation.buffer.BufferPool;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.instrumentation.metrics.LatencyTimer;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/**
 * Receives an object read from another replica. The object is written to the local device; a
 * failed read is tried at the next replica of the load, and fails the load once every replica
 * was tried. The outcome is handled on the loader thread.
 */
final class ReadCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    private final ObjectLoader loader;
    private final LatencyTimer timer;
    private final String fileId;
    private final PendingObjectLoad load;
    private final ConfigHelper source;
    private final long deviceId;

    ReadCallback(ObjectLoader loader, LatencyTimer timer, String fileId, PendingObjectLoad load, ConfigHelper source,
            long deviceId) {
        this.loader = loader;
        this.timer = timer;
        this.fileId = fileId;
        this.load = load;
        this.source = source;
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(Object result) {
        // The timer is stopped before any branch, so a read counts the same whether it succeeded
        // or failed.
        timer.stop();
        final ObjectReadResult read = (ObjectReadResult) result;
        // A null or empty buffer counts as a failed read. A non-null empty buffer is first
        // returned to the pool, and the call then goes through onFailure so the retry rules still
        // apply.
        if (read.getBuffer() == null || read.getBuffer().remaining() == 0) {
            if (read.getBuffer() != null) {
                BufferPool.free(read.getBuffer());
            }
            onFailure(com.peldavik.rpc.RpcChecks.error(
                    "replica " + source + " returned no data for object " + load.objectNumber));
            return;
        }
        ObjectLoader.receivedObjectSize.record(read.getBuffer().remaining());
        // The file state is used only on the loader thread, so the check and the write are
        // deferred there.
        loader.enqueueCallback(() -> {
            // The state was closed, or another load of this object replaced this one. loadEnded
            // still frees this load's in-flight slot, then returns without touching requests.
            if (load.getFileState().isClosedFor(load)) {
                BufferPool.free(read.getBuffer());
                load.getFileState().loadEnded(loader, load, ObjectLoader.fileClosedError);
            } else {
                loader.writeReceived(load, read, load.getPriority());
            }
        });
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        timer.stop();
        Logging.logMessage(Logging.LEVEL_INFO, this, "Reading object %d of %s from %s for device %d failed: %s",
                load.objectNumber, fileId, source, deviceId, error.getErrorMessage());
        loader.enqueueCallback(() -> {
            // A failed read moves the load to its next target device and starts the read again,
            // for as long as the attempt count stays below the number of targets.
            if (load.nextAttempt() < load.targetDevices.size()) {
                load.rotateTargetDevice();
                loader.startRead(load);
            } else {
                // Run directly rather than enqueued, because this code already runs on the loader
                // thread.
                new FailedLoadTask(loader, load, ObjectLoadErrors.quorumFailure(error)).run();
            }
        });
    }
}
