package com.peldavik.common.devices;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/** Told by the device manager about the devices of this service. */
public interface DeviceEventListener {

    /** A device was found on this host; status is its mode in the registry (null if unknown). */
    void onDeviceAdded(DeviceDescriptor descriptor, DIRDATAMODEL$StorageDevice$Status status);

    /** A device is gone from this host. */
    void onDeviceRemoved(long deviceId, DIRDATAMODEL$StorageDevice$Status status);

    /** The registry changed the mode of a device. */
    default void onDeviceStatusChanged(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
    }
}
