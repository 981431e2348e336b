package com.peldavik.registry.placement;

import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.peldavik.common.cache.builder.CacheSettings;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.placement.selection.DeviceFilterBuilder;
import com.peldavik.common.placement.selection.DeviceSelectorFactory;
import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.registry.service.DeviceRegistryService;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * Chooses the device for a new replica of a volume among the metadata devices of the registry:
 * the device must be acceptable for new replicas (online, not leaving, with free space), carry
 * the volume's required tags and none of its forbidden ones, hold no replica of the volume yet and
 * lie in a failure domain no other replica lies in. Among those, the first in the given order
 * wins, by default the device with the fewest replicas and then the lowest utilization.
 */
public class DeviceSelector {
    /** How long a listing of the metadata devices is reused. */
    private static final long DEVICE_LIST_TTL_MS = 1000;

    private final DeviceRegistryService registryService;
    private final CacheSettings cacheSettings;
    private final DeviceSelectorFactory filterFactory = new DeviceSelectorFactory();
    private volatile Supplier<List<DeviceInfo>> devices;

    public DeviceSelector(DeviceRegistryService registryService, CacheSettings cacheSettings) {
        this.registryService = registryService;
        this.cacheSettings = cacheSettings;
        invalidate();
    }

    public CacheSettings getCacheSettings() {
        return cacheSettings;
    }

    /** Drops the cached device listing, so the next call lists the devices again. */
    public void invalidate() {
        devices = Suppliers.memoizeWithExpiration(this::fetchDevices, DEVICE_LIST_TTL_MS,
                TimeUnit.MILLISECONDS);
    }

    private List<DeviceInfo> fetchDevices() {
        return new MetadataDeviceRegistry(registryService, filterFactory.newFilter())
                .listAllDevices();
    }

    /** All metadata devices the registry knows, acceptable for new replicas or not. */
    public List<DeviceInfo> listDevices() {
        return devices.get();
    }

    /** The order used when none is given: fewest replicas, then lowest utilization. */
    public static Comparator<DeviceUsage> defaultOrder(PlacementRegistry registry) {
        return (a, b) -> {
            int c = registry == null ? 0
                    : Integer.compare(registry.volumeCount(a), registry.volumeCount(b));
            if (c != 0) return c;
            c = Double.compare(a.getUtilization(), b.getUtilization());
            if (c != 0) return c;
            return Long.compare(a.getDeviceId(), b.getDeviceId());
        };
    }

    /**
     * Selects a device for the volume in the default order without replica counts (no registry
     * given): lowest utilization first.
     */
    public DeviceUsage select(Collection<DeviceUsage> candidates, VolumePlacement volume) {
        return select(candidates, volume, defaultOrder(null));
    }

    /**
     * Selects the first device in the given order that can take a new replica of the volume, or
     * null when none can.
     */
    public DeviceUsage select(Collection<DeviceUsage> candidates, VolumePlacement volume,
            Comparator<DeviceUsage> order) {
        DeviceFilterBuilder filter = filterFactory.newFilter()
                .requiringTags(volume.getRequiredDeviceTags())
                .forbiddingTags(volume.getForbiddenDeviceTags());
        Set<Long> replicas = new HashSet<>();
        for (Object id : volume.getReplicaDeviceIds()) {
            replicas.add(((Number) id).longValue());
        }
        GLOBALCONFIGURATION$FailureDomainType domainType = volume.getFailureDomainType();
        Map<Long, DeviceUsage> byId = new HashMap<>();
        for (DeviceUsage device : candidates) {
            byId.put(device.getDeviceId(), device);
        }
        Set<String> usedDomains = new HashSet<>();
        for (Long id : replicas) {
            DeviceUsage device = byId.get(id);
            if (device != null) {
                usedDomains.add(failureDomain(device, domainType));
            }
        }
        DeviceUsage best = null;
        for (DeviceUsage device : candidates) {
            if (replicas.contains(device.getDeviceId())) continue;
            if (!filter.accepts(device.getDevice())) continue;
            if (usedDomains.contains(failureDomain(device, domainType))) continue;
            if (best == null || order.compare(device, best) < 0) {
                best = device;
            }
        }
        return best;
    }

    /**
     * The name of the device's failure domain of the given type. A device without one of that
     * type, or any device when the type is MACHINE or unset, is its own machine's domain: the
     * service that runs it.
     */
    static String failureDomain(DeviceUsage device, GLOBALCONFIGURATION$FailureDomainType type) {
        if (type != null && type != GLOBALCONFIGURATION$FailureDomainType.MACHINE) {
            DIRREGISTRY$FailureDomainInfo info = device.getDevice().getFailureDomain(type);
            if (info != null && info.hasName()) {
                return type + ":" + info.getName();
            }
        }
        return "MACHINE:" + device.getServiceId();
    }
}
