package com.peldavik.registry.placement;

import com.peldavik.common.common.ServiceUuid;

import java.util.Collection;

/**
 * Read-only view of a {@link PlacementRegistry} for the comparators of a
 * {@link ComparatorRelocator}.
 */
public interface RelocationRegistry {
    /** The devices of the given services. */
    Collection getDevicesOf(Collection uuids);

    /** The number of volume replicas on the device. */
    int deviceVolumeCount(DeviceUsage device);

    /** The number of volume replicas on all devices of the service. */
    int serviceVolumeCount(ServiceUuid uuid);
}
