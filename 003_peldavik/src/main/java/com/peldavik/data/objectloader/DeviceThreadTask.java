/*
 * Reports the object loader's work for one device to the executor status pages. The worker status
 * reads the device's file map from the loader's online devices. The queue status sums the waiting
 * objects of the device's writable session. A device that is missing from either map reports zero.
 */
package com.peldavik.data.objectloader;

import com.peldavik.foundation.concurrent.ManagedExecutor;
import com.peldavik.foundation.concurrent.RecordHolder;
import com.peldavik.foundation.concurrent.TaggedRecord;

import java.util.Collections;
import java.util.Map;

/**
 * The object loader's work for one device, as the internal queues status page lists it: the
 * files with loads and the objects waiting for the device.
 */
final class DeviceThreadTask implements ManagedExecutor {
    private final ObjectLoader loader;
    private final long deviceId;

    DeviceThreadTask(ObjectLoader loader, long deviceId) {
        this.loader = loader;
        this.deviceId = deviceId;
    }

    @Override
    public RecordHolder getWorkerStatus() {
        RecordHolder status = new RecordHolder();
        status.name = ObjectLoader.deviceThreadName(deviceId);
        Map files = (Map) loader.onlineDevices.get(deviceId);
        // The number of files with load state on the device. Both this field and the sequence
        // number carry that same count.
        status.startOffset = files == null ? 0 : files.size();
        status.sequenceNumber = status.startOffset;
        // This reads the loader-wide idle flag, so every device reports the same word.
        status.description = loader.idle ? "idle" : "loading";
        return status;
    }

    @Override
    public TaggedRecord getQueueStatus() {
        TaggedRecord status = new TaggedRecord();
        status.label = ObjectLoader.deviceThreadName(deviceId);
        DeviceSession session = (DeviceSession) loader.writableDevices.get(deviceId);
        // Sums the request counts of all the session's per-object-size throttles. A device with no
        // registered session shows 0.
        status.createdAt = session == null ? 0 : session.waitingObjects();
        status.updatedAt = status.createdAt;
        status.attributes = Collections.emptyMap();
        return status;
    }
}
