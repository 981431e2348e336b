/*
 * Provides the DeviceRegistry view of metadata devices by querying the DeviceRegistryService and
 * converting each returned storage device state into a DeviceInfo. Every listing and lookup goes
 * through fetchDevices, which can drop devices the DeviceFilterBuilder rejects; nothing is cached
 * between calls, so each result reflects the service at call time. A failed query is logged and
 * yields an empty or partial list instead of an exception, and getDevice answers an unknown id
 * with a placeholder from DEVICE_LOOKUP. Sequence numbers are not tracked and no device index is
 * offered.
 */
package com.peldavik.registry.placement;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.Sets;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.devices.DeviceIndex;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.common.placement.selection.DeviceFilterBuilder;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRREGISTRY;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState;
import com.peldavik.proto.DIRREGISTRY$StorageDeviceState$Content;
import com.peldavik.proto.DIRTYPES;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.registry.service.DeviceRegistryService;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * Lists metadata devices from the DeviceRegistryService.
 */
public class MetadataDeviceRegistry implements DeviceRegistry {
    /**
     * Shared lookup that turns a device id into a placeholder metadata DeviceInfo; getDevice calls
     * it when the service returns nothing, and getDeviceTable hands it to each DeviceTable it
     * builds.
     */
    private static final Function DEVICE_LOOKUP =
            DeviceRegistry.createPlaceholderLookup(
                    DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);

    /**
     * The service is queried anew on every listing call; the filter takes effect only in
     * listAcceptableDevices and getRegisteredDevices.
     */
    private final DeviceRegistryService registry;
    private final DeviceFilterBuilder filter;

    public MetadataDeviceRegistry(DeviceRegistryService registry,
                                  DeviceFilterBuilder filter) {
        this.registry = registry;
        this.filter = filter;
    }

    /**
     * Nothing is stored here, so the setter ignores its argument and getSequenceNumber always
     * reports 0.
     */
    @Override
    public void setSequenceNumber(DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
    }

    /**
     * Lists every metadata device, including those the filter would reject.
     */
    public List listAllDevices() {
        return fetchDevices(null, /*acceptableDevicesOnly*/ false);
    }

    /**
     * Same query as listAllDevices, but keeps only the devices the DeviceFilterBuilder accepts.
     */
    public List listAcceptableDevices() {
        return fetchDevices(null, /*acceptableDevicesOnly*/ true);
    }

    @Override
    public long getSequenceNumber() {
        return 0;
    }

    /**
     * Always throws, so callers must not ask for an index of metadata devices.
     */
    @Override
    public DeviceIndex getDeviceIndex() {
        throw new UnsupportedOperationException("Not supported for metadata devices yet.");
    }

    @Override
    public DeviceInfo getDevice(long deviceId) {
        // Passing a one-element id set narrows the service query to this device instead of listing
        // them all.
        Collection devices =
                fetchDevices(Sets.newHashSet(deviceId), /*acceptableDevicesOnly*/ false);
        // An empty result means either no such device or a failed, logged query; both cases return
        // a placeholder rather than null.
        if (devices.isEmpty()) {
            return (DeviceInfo) DEVICE_LOOKUP.apply(Long.valueOf(deviceId));
        }
        // If the service returns more than one state, the first in listing order wins.
        return (DeviceInfo) devices.iterator().next();
    }

    @Override
    public DeviceTable getDeviceTable() {
        // Uses all devices, unfiltered, keyed by device id in a TreeMap so iteration runs in
        // ascending id order; a repeated id keeps the last device seen.
        List<DeviceInfo> devices = fetchDevices(null, /*acceptableDevicesOnly*/ false);
        SortedMap deviceTable = new TreeMap<>();
        for (DeviceInfo device : devices) {
            deviceTable.put(device.getDeviceRef().getDeviceId(), device);
        }
        return new DeviceTable(deviceTable, DEVICE_LOOKUP);
    }

    /**
     * Fetches the configured metadata devices.
     */
    private ImmutableList fetchDevices(Set deviceIds,
                                                    boolean acceptableDevicesOnly) {
        // On an ErrorResponseException the warning is logged and the devices built so far are
        // still returned, so a failing listing call gives an empty list.
        ImmutableList.Builder devices = ImmutableList.builder();
        try {
            // listAllDevices and listAcceptableDevices pass null for the id set here, while
            // getDevice passes a single id.
            List<DIRREGISTRY$StorageDeviceState> deviceStates = registry.listDeviceStates(deviceIds, null,
                    DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE, false);
            for (DIRREGISTRY$StorageDeviceState deviceState : deviceStates) {
                // Each returned state is expected to carry a METADATA_DEVICE content block; the
                // assert checks this only when assertions are enabled.
                DIRREGISTRY$StorageDeviceState$Content content =
                        findContent(deviceState, DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
                assert content != null;
                ConfigHelper deviceRef = new ConfigHelper(deviceState.getDeviceId(),
                        DIRTYPES$ServiceOrDeviceType.METADATA_DEVICE);
                // Endpoint, addresses and availability come from the content block; status, tags,
                // used bytes, capacity, volume database count and failure domains come from the
                // state itself.
                DeviceInfo device = DeviceInfo.builder()
                        .setEndpoint(new ServiceUuid(content.getServiceUuid()))
                        .setDeviceRef(deviceRef)
                        .setAddresses(resolveAddresses(deviceState.getStatus(), content))
                        .setStatus(deviceState.getStatus())
                        .setTags(deviceState.getTags().getTagsList())
                        .setAvailable(content.getIsAvailable())
                        .setUsedBytes(deviceState.getDynamicInformation().getUsedBytes())
                        .setCapacity(deviceState.getDeviceCapacity())
                        .setVolumeRefCount(
                                deviceState.getDynamicInformation().getVolumeDatabaseCount())
                        .addFailureDomains(deviceState.getFailureDomainInfosList())
                        .build();
                // The filter judges the fully built DeviceInfo, so filtering happens only after
                // construction.
                if (acceptableDevicesOnly && !filter.accepts(device)) continue;
                devices.add(device);
            }
        } catch (ErrorResponseException ere) {
            Logging.logMessage(Logging.LEVEL_WARN, this, "Metadata devices " +
                    "could not be listed: %s", ere);
        }
        return devices.build();
    }

    /**
     * Returns the first content block of the given type, or null when none matches.
     */
    private static DIRREGISTRY$StorageDeviceState$Content findContent(
            DIRREGISTRY$StorageDeviceState deviceState, DIRTYPES$ServiceOrDeviceType type) {
        for (DIRREGISTRY$StorageDeviceState$Content content : deviceState.getContentList()) {
            if (content.getContentType() == type) {
                return content;
            }
        }
        return null;
    }

    /**
     * A decommissioned device gets null instead of a list, so callers must tell null apart from
     * empty: an active device with no network addresses yields an empty list.
     */
    private static List resolveAddresses(
            DIRDATAMODEL$StorageDevice$Status status,
            DIRREGISTRY$StorageDeviceState$Content content) {
        List result = null;
        if (status != DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED) {
            result = new ArrayList<>();
            for (DIRDATAMODEL$NetworkEndpoint address : content.getNetworkAddressesList()) {
                try {
                    // An address that cannot be parsed or resolved is left out of the list; the
                    // assert makes this fail loudly only when assertions are enabled.
                    result.add(InetAddress.getByName(address.getIpAddress()));
                } catch (UnknownHostException e) {
                    assert false : "Malformed network endpoint '" + address.getIpAddress()
                            + "': " + e;
                }
            }
        }
        return result;
    }

    /**
     * Registered devices are the filter-accepted ones, while getDevices returns all of them; both
     * run a new query.
     */
    @Override
    public Collection getRegisteredDevices() {
        return listAcceptableDevices();
    }

    @Override
    public Collection getDevices() {
        return listAllDevices();
    }
}
