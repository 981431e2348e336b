/*
 * Accepts one loadObjects call on the loader thread, without issuing any reads itself. If the
 * device is not in onlineDevices, the throttle count added by loadObjects is taken back and the
 * handler fails as unavailable. Otherwise it finds or creates the file's state and wraps the refs
 * in an ObjectLoadRequest. It then offers the request to the batch limit of its mode. A refused
 * request is failed with backlogFullError after the throttle is undone. An accepted one is counted
 * and attached to the file state, and processLimit later starts its reads.
 */
package com.peldavik.data.objectloader;

import com.google.common.base.Preconditions;
import com.peldavik.data.capability.CapabilityRequest;
import com.peldavik.instrumentation.metrics.Counter2;

import java.util.Map;

/**
 * All local processing for a loadObjects() operation is conducted 
 * inside the loaders thread.
 *
 */
class LoadObjectsTask implements LoopTask {
    final long deviceId;

    final DeviceThrottle throttle;

    final ObjectVersionRef[] refs;

    final com.peldavik.foundation.concurrent.ResultHandler handler;

    final String fileId;

    final CapabilityRequest request;

    final ReplicationMode mode;

    final long startTime;

    final ObjectLoader loader;

    LoadObjectsTask(final ObjectLoader loader, final long deviceId,
            final DeviceThrottle throttle, final ObjectVersionRef[] refs,
            final com.peldavik.foundation.concurrent.ResultHandler handler, final String fileId,
            final CapabilityRequest request, final ReplicationMode mode,
            final long startTime) {
        super();
        this.loader = loader;
        this.deviceId = deviceId;
        this.throttle = throttle;
        this.refs = refs;
        this.handler = handler;
        this.fileId = fileId;
        this.request = request;
        this.mode = mode;
        this.startTime = startTime;
    }

    @Override
    public void run() {
        Preconditions.checkState(loader.isLoaderThread());

        // check device
        Map deviceStates = (Map) loader.onlineDevices.get(deviceId);
        if (deviceStates == null) {
            // Every failure path removes exactly refs.length requests, balancing the addRequests
            // made by loadObjects.
            throttle.removeRequests(refs.length);
            handler.fail(com.peldavik.rpc.RpcChecks
                .unavailable("device " + deviceId
                    + " is not available"));
            return;
        }

        FileLoadState fileState = (FileLoadState) deviceStates.get(fileId);
        if (fileState == null) {
            // The first request for a file on this device creates the state from its capability
            // request; later requests for the same file reuse that state.
            fileState = new FileLoadState(request);
            deviceStates.put(fileId, fileState);
        }

        // attach
        ObjectLoadRequest objLoadRequest = new ObjectLoadRequest(fileState,
                refs, mode, startTime, throttle, handler);
        if (!((PriorityBatchLimit) loader.batchLimitsByPriority.get(mode)).add(objLoadRequest)) {
            // check if state is idle
            if (!fileState.isBusy()) {
                // remove state (no pending state)
                FileLoadState removed =
                        (FileLoadState) deviceStates.remove(fileId);
                assert removed == fileState;
                removed.close();
            }
            throttle.removeRequests(refs.length);
            handler.fail(ObjectLoader.backlogFullError);
            return;
        }

        ((Counter2) loader.priorityStats.get(mode)).increment();
        fileState.attach(objLoadRequest);
    }
}
