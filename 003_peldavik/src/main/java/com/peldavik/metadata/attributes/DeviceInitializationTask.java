package com.peldavik.metadata.attributes;

import com.peldavik.replication.ReplicaDevice;

/** Initializes a metadata device and its volume databases on the volume manager's executor. */
class DeviceInitializationTask implements Runnable {

    final VolumeManager owner;
    final ReplicaDevice device;
    final long deviceId;

    DeviceInitializationTask(VolumeManager owner, ReplicaDevice device, long deviceId) {
        this.owner = owner;
        this.device = device;
        this.deviceId = deviceId;
    }

    @Override
    public void run() {
        owner.initializeDevice(device, deviceId);
    }
}
