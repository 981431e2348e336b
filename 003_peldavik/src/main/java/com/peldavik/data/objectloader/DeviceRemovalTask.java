/*
 * Takes a device offline on the loader thread, working in this order. It unregisters and drops the
 * device's session under its thread name, then removes the device from every priority's batch
 * limit. It then detaches the device's file-state map from onlineDevices, fails and finishes each
 * request pending on each file with an unavailable error, and closes each file state. The handler
 * gets a null success at the end, also when the device had no files. After this, new loads for the
 * device fail in LoadObjectsTask because the device is missing from onlineDevices.
 */
package com.peldavik.data.objectloader;

import com.google.common.base.Preconditions;
import com.peldavik.foundation.concurrent.ManagedExecutor;
import com.peldavik.proto.RPC$RPCHeader;
import com.peldavik.proto.RPC$RPCHeader$ErrorResponse;

import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * Tears down all state associated with the device, fails outstanding queued requests.
 *
 */
class DeviceRemovalTask implements LoopTask {
    final long deviceId;

    final ObjectLoader loader;

    final com.peldavik.foundation.concurrent.ResultHandler handler;

    DeviceRemovalTask(final ObjectLoader loader, final long deviceId,
                             final com.peldavik.foundation.concurrent.ResultHandler handler) {
        super();
        this.loader = loader;
        this.deviceId = deviceId;
        this.handler = handler;
    }

    @Override
    public void run() {
        Preconditions.checkState(loader.isLoaderThread());

        assert loader.deviceSessions.containsKey(deviceId);
        com.peldavik.foundation.concurrent.ExecutorRegistry.unregister(ObjectLoader.deviceThreadName(deviceId),
                                                                                (ManagedExecutor) loader.deviceSessions.remove(deviceId));

        // clear out queued requests
        for (Iterator iter = loader.batchLimitsByPriority.values().iterator(); iter.hasNext();) {
            PriorityBatchLimit limit = (PriorityBatchLimit) iter.next();
            limit.removeDevice(deviceId);
        }

        assert loader.onlineDevices.containsKey(deviceId);
        // The values view of the removed map stays readable, so the loop below walks file states
        // that are no longer reachable from onlineDevices.
        Collection deviceStates =
            ((Map) loader.onlineDevices.remove(deviceId)).values();

        // tear down state, fail pending operation
        final RPC$RPCHeader$ErrorResponse error = com.peldavik.rpc.RpcChecks
            .unavailable("device " + deviceId + " is not available");
        for (Iterator fileStateIter = deviceStates.iterator(); fileStateIter
            .hasNext();) {
            FileLoadState fileLoad = (FileLoadState) fileStateIter.next();

            Collection pendingQueue = fileLoad.pendingRequests();
            for (Iterator iter = pendingQueue.iterator(); iter.hasNext();) {
                ObjectLoadRequest request = (ObjectLoadRequest) iter.next();
                request.fail(error);
                request.finish();
            }
            fileLoad.close();
        }

        handler.succeed(null);
    }
}
