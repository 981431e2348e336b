package com.peldavik.replication;

import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

/**
 * Names one replica device: its id (the decimal device id, which is also its RPC target) and the
 * service or device type it belongs to.
 */
public class DeviceId {
    private final String id;
    private final String service;

    public DeviceId(String id, String service) {
        this.id = id;
        this.service = service;
    }

    public DeviceId(long deviceId, DIRTYPES$ServiceOrDeviceType type) {
        this(Long.toString(deviceId), type.name());
    }

    public String getId() {
        return id;
    }

    /** The target RPCs to this replica are sent to. */
    public String getAddress() {
        return id;
    }

    public long getDeviceId() {
        return Long.parseLong(id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DeviceId && ((DeviceId) o).id.equals(id);
    }

    @Override
    public int hashCode() {
        return id.hashCode();
    }

    @Override
    public String toString() {
        return id;
    }
}
