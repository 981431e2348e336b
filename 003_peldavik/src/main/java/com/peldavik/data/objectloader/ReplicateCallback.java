/*
 * Handles the outcome of writing a loaded object to the local device. It stops the write's latency
 * measurement and, on success, counts the written bytes. It then ends the load on the loader
 * thread, with null for a success or with a FailedLoadTask for a failure.
 */
package com.peldavik.data.objectloader;

import com.peldavik.data.read.ObjectReadResult;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.instrumentation.metrics.ThreadLock;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** Receives the outcome of writing a loaded object to the local device; handled on the loader thread. */
final class ReplicateCallback extends ResultHandler<Object, RPC$RPCHeader$ErrorResponse> {
    private final ObjectLoader loader;
    private final ThreadLock lock;
    private final DeviceSession session;
    private final int writeBytes;
    private final PendingObjectLoad load;
    private final ObjectReadResult result;
    private final String fileId;
    private final long objectNumber;
    private final long deviceId;

    ReplicateCallback(ObjectLoader loader, ThreadLock lock, DeviceSession session, int writeBytes,
            PendingObjectLoad load, ObjectReadResult result, String fileId, long objectNumber, long deviceId) {
        this.loader = loader;
        this.lock = lock;
        this.session = session;
        this.writeBytes = writeBytes;
        this.load = load;
        this.result = result;
        this.fileId = fileId;
        this.objectNumber = objectNumber;
        this.deviceId = deviceId;
    }

    @Override
    public void onSuccess(Object response) {
        // Ends the measurement that the device session's lock source started for this write.
        lock.stop();
        // Bytes are counted per device, and only after a write succeeds.
        ObjectLoader.totalBytesWritten.withLabel("device-id=" + deviceId).incrementBy(writeBytes);
        // A null error marks the object loaded, answers the requests it completes, and frees the
        // load's in-flight slot.
        loader.enqueueCallback(() -> load.getFileState().loadEnded(loader, load, null));
    }

    @Override
    public void onFailure(RPC$RPCHeader$ErrorResponse error) {
        lock.stop();
        // Enqueued rather than run here, so that counting the unrecoverable object and failing the
        // requests happen on the loader thread.
        loader.enqueueCallback(new FailedLoadTask(loader, load, error));
    }
}
