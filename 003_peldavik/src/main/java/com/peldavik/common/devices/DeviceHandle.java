package com.peldavik.common.devices;

import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.MetadataDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;

/** A running device of this service with the mode the registry gives it. */
public class DeviceHandle {

    private final MetadataDevice device;
    private volatile DIRDATAMODEL$StorageDevice$Status status;
    private volatile boolean stopped;

    public DeviceHandle(MetadataDevice device) {
        this.device = device;
    }

    public void start() throws ErrorResponseException {
        device.start();
    }

    public void shutdown() {
        stopped = true;
        device.shutdown();
    }

    public boolean isStopped() {
        return stopped;
    }

    public MetadataDevice getDevice() {
        return device;
    }

    public long getDeviceId() {
        return device.getDeviceId();
    }

    public void setStatus(DIRDATAMODEL$StorageDevice$Status status) {
        this.status = status;
    }

    /** True if the device is not active now and would be with the new mode. */
    public boolean becomesActive(DIRDATAMODEL$StorageDevice$Status newStatus) {
        return !isActive(status) && isActive(newStatus);
    }

    /** True if the device is active now and would not be with the new mode. */
    public boolean becomesInactive(DIRDATAMODEL$StorageDevice$Status newStatus) {
        return isActive(status) && !isActive(newStatus);
    }

    /** Online and draining devices are active, as in DeviceInfo.isActive. */
    private static boolean isActive(DIRDATAMODEL$StorageDevice$Status status) {
        return status == DIRDATAMODEL$StorageDevice$Status.ONLINE || status == DIRDATAMODEL$StorageDevice$Status.DRAIN;
    }

    @Override
    public String toString() {
        return device + " (" + status + (stopped ? ", stopped" : "") + ")";
    }
}
