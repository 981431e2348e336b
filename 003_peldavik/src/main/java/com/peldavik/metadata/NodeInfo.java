package com.peldavik.metadata;

/**
 * A replica of a stripe: the device that holds it.
 */
public class NodeInfo {
    private final long deviceId;

    public NodeInfo(long deviceId) {
        this.deviceId = deviceId;
    }

    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "device " + deviceId;
    }
}
