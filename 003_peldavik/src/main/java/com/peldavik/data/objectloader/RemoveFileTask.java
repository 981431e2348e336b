/*
 * Runs on the loader when a file is dropped from a device. It detaches the file's load state,
 * answers its open requests with the file-closed error, and closes the state.
 */
package com.peldavik.data.objectloader;

import java.util.Map;

/** The file was closed: its pending loads are failed and its state is dropped. */
final class RemoveFileTask implements LoopTask {
    private final ObjectLoader loader;
    private final long deviceId;
    private final String fileId;

    RemoveFileTask(ObjectLoader loader, long deviceId, String fileId) {
        this.loader = loader;
        this.deviceId = deviceId;
        this.fileId = fileId;
    }

    @Override
    public void run() {
        Map files = (Map) loader.onlineDevices.get(deviceId);
        // Removing the state first means later tasks no longer find it.
        FileLoadState state = files == null ? null : (FileLoadState) files.remove(fileId);
        if (state == null) {
            return;
        }
        // Each request is answered once, its objects leave the device throttle, and it leaves its
        // priority queue. pendingRequests returns a copy, so these steps can run while the loop
        // walks it.
        for (ObjectLoadRequest request : state.pendingRequests()) {
            request.fail(ObjectLoader.fileClosedError);
            request.finish();
            ((PriorityBatchLimit) loader.batchLimitsByPriority.get(request.mode)).complete(request);
        }
        // Clearing the state makes reads still in flight end without effect when their callbacks
        // arrive.
        state.close();
    }
}
