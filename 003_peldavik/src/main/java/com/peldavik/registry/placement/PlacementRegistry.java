package com.peldavik.registry.placement;

import com.google.common.collect.LinkedHashMultimap;
import com.google.common.collect.Multimap;
import com.peldavik.common.common.ServiceUuid;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The simulated assignment of volume replicas to devices the placement algorithms work on. Each
 * assignment adds the volume's metadata size to the device's accounted usage, each unassignment
 * takes it off again; nothing is written back to the devices or volumes.
 */
public class PlacementRegistry {
    private final Map<Long, DeviceUsage> devicesById = new LinkedHashMap<>();
    private final Multimap<DeviceUsage, VolumePlacement> volumesByDevice =
            LinkedHashMultimap.create();

    /**
     * Builds the registry from the devices and the current replica sets of the volumes. Replicas
     * on devices that are not given are ignored.
     */
    public PlacementRegistry(Collection<DeviceUsage> devices, Collection<VolumePlacement> volumes) {
        for (DeviceUsage device : devices) {
            devicesById.put(device.getDeviceId(), device);
        }
        for (VolumePlacement volume : volumes) {
            for (Object id : volume.getReplicaDeviceIds()) {
                DeviceUsage device = devicesById.get(((Number) id).longValue());
                if (device != null) {
                    // The existing usage reported by the device already contains the volume.
                    volumesByDevice.put(device, volume);
                }
            }
        }
    }

    /** The devices of the registry, in the order given. */
    public Collection<DeviceUsage> devices() {
        return Collections.unmodifiableCollection(devicesById.values());
    }

    /** The device with the given ID, or null. */
    public DeviceUsage getDevice(long deviceId) {
        return devicesById.get(deviceId);
    }

    /** The volumes on each device. Devices without volumes have no entry. */
    public Multimap<DeviceUsage, VolumePlacement> volumesByDevice() {
        return volumesByDevice;
    }

    /** Puts a replica of the volume on the device and accounts its size there. */
    public void assign(VolumePlacement volume, DeviceUsage device) {
        if (volumesByDevice.put(device, volume)) {
            device.addUsedBytes(volume.getMetadataSizeBytes());
        }
    }

    /** Takes the volume's replica off the device and its size with it. */
    public void unassign(VolumePlacement volume, DeviceUsage device) {
        if (volumesByDevice.remove(device, volume)) {
            device.removeUsedBytes(volume.getMetadataSizeBytes());
        }
    }

    /** The average utilization over all devices. */
    public double averageUtilization() {
        return PlacementMath.averageUtilization(devicesById.values());
    }

    /** The devices of the given services. */
    public Collection<DeviceUsage> devicesOf(Collection uuids) {
        Set<Object> wanted = new HashSet<>(uuids);
        List<DeviceUsage> result = new ArrayList<>();
        for (DeviceUsage device : devicesById.values()) {
            if (wanted.contains(device.getServiceId())) {
                result.add(device);
            }
        }
        return result;
    }

    /** The number of replicas on the device. */
    public int volumeCount(DeviceUsage device) {
        return volumesByDevice.get(device).size();
    }

    /** The number of replicas on all devices of the service. */
    public int serviceVolumeCount(ServiceUuid uuid) {
        int count = 0;
        for (DeviceUsage device : devicesById.values()) {
            if (uuid.equals(device.getServiceId())) {
                count += volumesByDevice.get(device).size();
            }
        }
        return count;
    }

    /**
     * Copies the volumes into a list, optionally leaving out high-load volumes, which are not
     * moved for balance. The largest volumes come first, so few moves balance the most.
     */
    public List<VolumePlacement> listVolumes(Collection volumes, boolean skipHighLoad) {
        List<VolumePlacement> result = new ArrayList<>();
        if (volumes == null) return result;
        for (Object o : volumes) {
            VolumePlacement volume = (VolumePlacement) o;
            if (skipHighLoad && volume.isHighLoadVolume()) continue;
            result.add(volume);
        }
        result.sort(Comparator.comparingLong(VolumePlacement::getMetadataSizeBytes).reversed());
        return result;
    }
}
