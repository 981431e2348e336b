package com.peldavik.common.location;

import java.net.InetSocketAddress;

/** Where a replica of a file lives: its device and the address of the service holding it. */
public class ReplicaLocation {
    private final long deviceId;
    private final InetSocketAddress address;

    public ReplicaLocation(long deviceId, InetSocketAddress address) {
        this.deviceId = deviceId;
        this.address = address;
    }

    public long getDeviceId() {
        return deviceId;
    }

    public InetSocketAddress getAddress() {
        return address;
    }

    /** A replica is identified by its device. */
    @Override
    public boolean equals(Object o) {
        return o instanceof ReplicaLocation && ((ReplicaLocation) o).deviceId == deviceId;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(deviceId);
    }

    @Override
    public String toString() {
        return deviceId + "@" + address;
    }
}
