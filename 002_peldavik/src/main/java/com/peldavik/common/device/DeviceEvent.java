package com.peldavik.common.device;

/** A device of this host that came up: its registry id and its kernel block device name ("sdb"). */
public class DeviceEvent {
    private final long deviceId;
    private final String blockDevice;

    public DeviceEvent(long deviceId, String blockDevice) {
        this.deviceId = deviceId;
        this.blockDevice = blockDevice;
    }

    public long getDeviceId() {
        return deviceId;
    }

    /** The kernel's name of the block device, as kernel log lines name it. */
    public String getBlockDevice() {
        return blockDevice;
    }

    /** The device name under /dev (the block device name). */
    public String getDeviceName() {
        return blockDevice;
    }

    @Override
    public String toString() {
        return deviceId + "@" + blockDevice;
    }
}
