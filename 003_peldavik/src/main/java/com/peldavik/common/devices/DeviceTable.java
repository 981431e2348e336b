/*
 * Looks up devices by id in a read-only sorted map and calls a fallback function for ids it lacks.
 * It also keeps a set of endpoints whose devices are not allowed. getEndpoints turns devices into
 * distinct endpoints only when every device is allowed. The two shared instances hold no devices,
 * so each lookup on them yields the fallback's unavailable device of data or metadata type.
 */
package com.peldavik.common.devices;

import com.peldavik.common.common.ServiceUuid;
import com.peldavik.proto.DIRREGISTRY$DeviceHardwareType;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.function.Function;

/**
 * An accessor of device information by device id, with a fallback for
 * unknown ids and a set of excluded endpoints.
 */
public class DeviceTable {

    public static final DeviceTable DATA_DEVICES = new DeviceTable(
            Collections.emptySortedMap(),
            DeviceRegistry.createPlaceholderLookup(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE));
    public static final DeviceTable METADATA_DEVICES = new DeviceTable(
            Collections.emptySortedMap(),
            DeviceRegistry.createPlaceholderLookup(DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE));

    private final SortedMap<Long, DeviceInfo> devicesById;
    private final Function<Long, DeviceInfo> fallback;
    private final Set<ServiceUuid> excludedEndpoints;

    public DeviceTable(SortedMap<Long, DeviceInfo> devicesById, Function<Long, DeviceInfo> fallback) {
        this(devicesById, Collections.emptySet(), fallback);
    }

    public DeviceTable(SortedMap<Long, DeviceInfo> devicesById, Set<ServiceUuid> excludedEndpoints,
            Function<Long, DeviceInfo> fallback) {
        // Wrapped as read-only views, not copies, so changes the owner makes to the passed map or
        // set still show through.
        this.devicesById = Collections.unmodifiableSortedMap(devicesById);
        this.excludedEndpoints = Collections.unmodifiableSet(excludedEndpoints);
        this.fallback = fallback;
    }

    public Collection<DeviceInfo> getAllDevices() {
        // Values come in ascending id order because the map is sorted.
        return devicesById.values();
    }

    /**
     * @return A collection of unique endpoints or an empty list if at least one
     *         device is not allowed.
     */
    public Collection<ServiceUuid> getEndpoints(Collection<DeviceInfo> devices) {
        // Example: devices A and B on one allowed endpoint give a single endpoint. If B's endpoint
        // is excluded, the result is empty even though A is allowed.
        if (devices.isEmpty()) {
            return Collections.emptyList();
        } else {
            Collection<ServiceUuid> endpoints = new HashSet<>();
            for (DeviceInfo device : devices) {
                if (isAllowed(device)) {
                    endpoints.add(device.getEndpoint());
                } else {
                    return Collections.emptyList();
                }
            }
            return endpoints;
        }
    }

    public boolean isAllowed(DeviceInfo device) {
        // Only the device's endpoint is checked, not its status or availability.
        return !excludedEndpoints.contains(device.getEndpoint());
    }

    public DeviceInfo getDevice(long id) {
        DeviceInfo device = devicesById.get(id);
        // A missing id, or one mapped to null, goes to the fallback, so the result is whatever the
        // fallback returns.
        if (device == null) {
            device = fallback.apply(id);
        }
        return device;
    }

    /**
     * Returns the device for each given id.
     *
     * @param deviceIds
     *            The list of device ids to fetch.
     */
    public List<DeviceInfo> getDevices(
            Collection<Long> deviceIds) {
        // Keeps the order and any duplicates of the given ids.
        List<DeviceInfo> devices = new ArrayList<>(deviceIds.size());
        for (long deviceId : deviceIds) {
            devices.add(getDevice(deviceId));
        }
        return devices;
    }

    public Collection<DIRREGISTRY$DeviceHardwareType> getHardwareTypes(Collection<Long> deviceIds) {
        // Keeps distinct hardware types only, so several ids of one type add a single entry.
        EnumSet<DIRREGISTRY$DeviceHardwareType> hardwareTypes = EnumSet.noneOf(DIRREGISTRY$DeviceHardwareType.class);
        for (long deviceId : deviceIds) {
            hardwareTypes.add(getDevice(deviceId).getHardwareType());
        }
        return hardwareTypes;
    }

}
