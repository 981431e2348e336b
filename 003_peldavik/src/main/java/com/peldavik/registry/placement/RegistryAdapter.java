/*
 * Passes three read calls on a PlacementRegistry through the RelocationRegistry interface, each a
 * direct delegation: devices by service UUIDs, volume count per device and volume count per
 * service. Relocation code thus sees counts and devices without reaching the registry's assign and
 * unassign methods.
 */
package com.peldavik.registry.placement;

import com.peldavik.common.common.ServiceUuid;

import java.util.Collection;

/**
 * Allows read-only access to the PlacementRegistry's state for the
 * {@link ComparatorRelocator}.
 */
class RegistryAdapter implements RelocationRegistry {
    private final PlacementRegistry registry;

    RegistryAdapter(PlacementRegistry registry) {
        this.registry = registry;
    }

    @Override
    public Collection getDevicesOf(Collection uuids) {
        return registry.devicesOf(uuids);
    }

    @Override
    public int deviceVolumeCount(DeviceUsage device) {
        return registry.volumeCount(device);
    }

    @Override
    public int serviceVolumeCount(ServiceUuid uuid) {
        return registry.serviceVolumeCount(uuid);
    }
}
