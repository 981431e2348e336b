package com.peldavik.metadata;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/**
 * Passes the device manager's device events on to the metadata service.
 */
class MetadataDeviceListener {
    private final MetadataService service;

    MetadataDeviceListener(MetadataService service) {
        this.service = service;
    }

    public void deviceAdded(DeviceDescriptor descriptor) {
        service.addDevice(descriptor);
    }

    public void deviceRemoved(long deviceId) {
        service.removeDevice(deviceId);
    }

    public void deviceStatusChanged(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        service.onDeviceStatusChange(deviceId, status);
    }
}
