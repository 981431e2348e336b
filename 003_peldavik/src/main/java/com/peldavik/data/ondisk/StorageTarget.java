package com.peldavik.data.ondisk;

import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;

/**
 * The devices of the data service as request targets: gives each device its settings and names
 * the executor target ("storage_device:<id>") that runs a device's requests.
 */
public class StorageTarget {
    private final long deviceId;

    public StorageTarget() {
        this(-1L);
    }

    private StorageTarget(long deviceId) {
        this.deviceId = deviceId;
    }

    public DeviceConfig getDeviceConfig(long deviceId, DIRREGISTRY$DeviceHardwareType hardwareType) {
        return new DeviceConfig(deviceId, hardwareType);
    }

    public StorageTarget forDevice(long deviceId) {
        return new StorageTarget(deviceId);
    }

    /** Target of a read of the given file type. */
    public String forRead(long fileType) {
        return "storage_device:" + deviceId;
    }

    /** Target of a write with the given request id. */
    public String forWrite(long xid) {
        return "storage_device:" + deviceId;
    }
}
