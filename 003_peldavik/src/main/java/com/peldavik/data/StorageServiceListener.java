/*
 * Relays device events to the data service, one call per event, identified by descriptor when a
 * device is added and by device id afterwards.
 */
package com.peldavik.data;

import com.peldavik.common.devices.DeviceDescriptor;
import com.peldavik.common.devices.DeviceEventListener;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/** Starts, stops and sets the mode of the devices as the device manager finds them. */
class StorageServiceListener implements DeviceEventListener {
    private final DataService service;

    StorageServiceListener(DataService service) {
        this.service = service;
    }

    @Override
    public void onDeviceAdded(DeviceDescriptor descriptor, DIRDATAMODEL$StorageDevice$Status status) {
        // A missing status makes the device start as ONLINE, so the service never receives a null
        // status.
        service.startDevice(descriptor, status == null ? DIRDATAMODEL$StorageDevice$Status.ONLINE : status);
    }

    @Override
    public void onDeviceRemoved(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        // The reported status is ignored, since removal only stops the device.
        service.stopDevice(deviceId);
    }

    @Override
    public void onDeviceStatusChanged(long deviceId, DIRDATAMODEL$StorageDevice$Status status) {
        service.setDeviceStatus(deviceId, status);
    }
}
