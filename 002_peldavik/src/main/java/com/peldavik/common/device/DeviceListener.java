package com.peldavik.common.device;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/** Told about the devices of this host and their registry status. */
public interface DeviceListener {

    /** A device was registered; status is its current status. */
    void onDeviceRegistered(DeviceEvent event, DIRDATAMODEL$StorageDevice$Status status);

    /** A device is gone from this host. */
    default void onDeviceRemoved(long deviceId) {
    }

    void onDeviceStatusChanged(long deviceId, DIRDATAMODEL$StorageDevice$Status status);
}
