package com.peldavik.metadata;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceEventListener;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/**
 * Passes the device manager's device events on to the metadata service.
 */
class MetadataDeviceListener implements DeviceEventListener {
    private final MetadataService service;

    MetadataDeviceListener(MetadataService service) {
        this.service = service;
    }

    @Override
    public void onDeviceAdded(DeviceDescriptor descriptor, DIRDATAMODEL$StorageDevice$Status status) {
        service.addDevice(descriptor);
        // the mode the registry knows at discovery: ONLINE activates the device (its volumes open)
        if (status != null) {
            service.onDeviceStatusChange(descriptor.getDeviceId(), status);
        }
    }

    @Override
    public void onDeviceRemoved(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        service.removeDevice(deviceId);
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        service.onDeviceStatusChange(deviceId, status);
    }
}
