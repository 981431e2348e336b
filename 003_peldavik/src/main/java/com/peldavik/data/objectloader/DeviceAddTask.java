/*
 * Brings a device online on the loader thread. For each priority it registers the limit that the
 * device config gives for that mode with the priority's batch limit. It then gives the device an
 * empty file-state map in onlineDevices and registers a new DeviceThreadTask with the executor
 * registry. Finally it reports success with a null result. Loads for the device are accepted by
 * LoadObjectsTask only after this task has run.
 */
package com.peldavik.data.objectloader;

import com.google.common.base.Preconditions;
import com.peldavik.data.ondisk.DeviceConfig;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

class DeviceAddTask implements LoopTask {
    final long deviceId;
    final DeviceConfig config;

    final com.peldavik.foundation.concurrent.ResultHandler handler;

    final ObjectLoader loader;

    DeviceAddTask(final ObjectLoader loader, final long deviceId,
                         final DeviceConfig config, 
                         final com.peldavik.foundation.concurrent.ResultHandler handler) {
        super();
        this.loader = loader;
        this.deviceId = deviceId;
        this.config = config;
        this.handler = handler;
    }

    @Override
    public void run() {
        Preconditions.checkState(loader.isLoaderThread());

        // Register the device's limit for each priority
        for(Iterator iter = loader.batchLimitsByPriority.entrySet().iterator(); iter.hasNext();) {
            Map.Entry entry = (Map.Entry) iter.next();
            
            PriorityBatchLimit limit = (PriorityBatchLimit) entry.getValue();
            limit.addDevice(deviceId,
                    config.limitFor((ReplicationMode) entry.getKey()));
        }

        // Each id may be added once until DeviceRemovalTask removes it, since put would otherwise
        // replace the file states already held for the device.
        assert !loader.onlineDevices.containsKey(deviceId);
        loader.onlineDevices.put(deviceId, new HashMap());

        DeviceThreadTask deviceSession = new DeviceThreadTask(loader, deviceId);
        loader.deviceSessions.put(deviceId, deviceSession);
        // The name must match the one DeviceRemovalTask passes to unregister, so both build it
        // with deviceThreadName.
        com.peldavik.foundation.concurrent.ExecutorRegistry.register(ObjectLoader.deviceThreadName(deviceId),
                                                                              deviceSession);

        handler.succeed(null);
    }
}
