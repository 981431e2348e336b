package com.peldavik.data.objectloader;

import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

/** A load failed (no replica could give the object, or the write failed): runs on the loader thread. */
final class FailedLoadTask implements BatchTask {
    private final ObjectLoader loader;
    private final PendingObjectLoad load;
    private final RPC$RPCHeader$ErrorResponse error;

    FailedLoadTask(ObjectLoader loader, PendingObjectLoad load, RPC$RPCHeader$ErrorResponse error) {
        this.loader = loader;
        this.load = load;
        this.error = error;
    }

    @Override
    public void run() {
        ObjectLoader.unrecoverableObjects.withLabel("device-id=" + load.getTargetDeviceId()).increment();
        load.getFileState().loadEnded(loader, load, error);
    }
}
