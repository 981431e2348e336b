/*
 * Packs the arguments of one volume initialization so it can run on an executor thread. run passes
 * them unchanged to the owner's initializeVolume, so the callback hears the outcome from there and
 * not from this task.
 */
package com.peldavik.metadata.attributes;

import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.replication.ReplicaDevice;

/** Initializes one volume database of a device (waits for a primary) on the executor. */
class VolumeInitializationTask implements Runnable {

    final VolumeManager owner;
    final ReplicaDevice device;
    final long deviceId;
    final String volume;
    final ResultHandler callback;

    VolumeInitializationTask(VolumeManager owner, ReplicaDevice device, long deviceId, String volume,
            ResultHandler callback) {
        this.owner = owner;
        this.device = device;
        this.deviceId = deviceId;
        this.volume = volume;
        this.callback = callback;
    }

    @Override
    public void run() {
        owner.initializeVolume(device, deviceId, volume, callback);
    }
}
