package com.peldavik.metadata;

import java.util.ArrayList;
import java.util.List;

/**
 * A replica of a stripe: the device that holds it.
 */
public class NodeInfo {
    private final long deviceId;

    public NodeInfo(long deviceId) {
        this.deviceId = deviceId;
    }

    /** The replicas on the devices, in their order. */
    public static List<NodeInfo> onDevices(Iterable<Long> deviceIds) {
        List<NodeInfo> replicas = new ArrayList<>();
        for (long deviceId : deviceIds) {
            replicas.add(new NodeInfo(deviceId));
        }
        return replicas;
    }

    public long getDeviceId() {
        return deviceId;
    }

    @Override
    public String toString() {
        return "device " + deviceId;
    }
}
