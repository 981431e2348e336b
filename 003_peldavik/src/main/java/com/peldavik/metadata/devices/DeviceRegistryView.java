package com.peldavik.metadata.devices;

import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;

import java.util.Collection;

/**
 * Read-only view of the placement device registry for the devices status page.
 */
public class DeviceRegistryView {
    private final DeviceRegistry registry;

    public DeviceRegistryView(DeviceRegistry registry) {
        this.registry = registry;
    }

    public Collection<DeviceInfo> getDevices() {
        return registry.getDevices();
    }

    public long getSequenceNumber() {
        return registry.getSequenceNumber();
    }
}
