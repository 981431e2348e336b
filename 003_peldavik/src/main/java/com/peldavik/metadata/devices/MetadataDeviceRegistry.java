/*
 * Keeps the placement view of data devices current from the registry's device stream. start sends
 * the request, limited to data devices, and sendRequest passes each request to the registry
 * client. Each applyResponse builds a new sorted map, table and index and then replaces the
 * volatile fields, so a table a reader already holds is never changed. Readers take whatever
 * table, index and sequence number were last published. setSequenceNumber can overwrite the
 * sequence number between responses.
 */
package com.peldavik.metadata.devices;

import com.google.common.net.InetAddresses;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.peldavik.common.capacity.policy.CapacityPolicy;
import com.peldavik.common.common.ConfigHelper;
import com.peldavik.common.common.ServiceUuid;
import com.peldavik.common.devices.DeviceIndex;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.common.stream.StreamSubscription;
import com.peldavik.foundation.pbrpc.client.RpcControl;
import com.peldavik.proto.DIRDATAMODEL$NetworkEndpoint;
import com.peldavik.proto.DIRREGISTRY$DeviceInfoForPlacement;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementRequest;
import com.peldavik.proto.DIRREGISTRY$StreamDevicesForPlacementResponse;
import com.peldavik.proto.DIRREGISTRYServiceClient;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Collection;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.Executors;

/**
 * The data devices files can be placed on, kept current from the registry's device stream. The
 * first response after subscribing holds the whole table; each later one the devices that changed
 * (or the id of one that no longer holds data), which replace their entries in it.
 */
public class MetadataDeviceRegistry
        extends StreamSubscription<DIRREGISTRY$StreamDevicesForPlacementRequest, DIRREGISTRY$StreamDevicesForPlacementResponse>
        implements DeviceRegistry {
    private final String streamId;
    private final DIRREGISTRYServiceClient client;
    private final CapacityPolicy capacityPolicy;
    /**
     * These fields are volatile so reader threads see what the stream thread last published. Until
     * the first response they hold DeviceTable.DATA_DEVICES, an empty index and sequence number 0.
     */
    private volatile DeviceTable table = DeviceTable.DATA_DEVICES;
    private volatile DeviceIndex index = DeviceIndex.EMPTY;
    private volatile long sequenceNumber;

    public MetadataDeviceRegistry(String clientId, DIRREGISTRYServiceClient client, CapacityPolicy capacityPolicy) {
        // The subscription gets its own single-thread executor. Its thread is a daemon, so it does
        // not keep the JVM alive, and it is named M-devreg-0, M-devreg-1 and so on.
        super("devices", clientId, DIRREGISTRY$StreamDevicesForPlacementResponse.getDefaultInstance(),
                Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setDaemon(true)
                        .setNameFormat("M-devreg-%d").build()));
        // Derived from the client id: a client id of "m1" gives the stream id "devices#m1".
        this.streamId = "devices#" + clientId;
        this.client = client;
        this.capacityPolicy = capacityPolicy;
    }

    @Override
    public void start() {
        // The request limits the stream to DATA_DEVICE entries, so only those ever reach
        // applyResponse.
        startStream(DIRREGISTRY$StreamDevicesForPlacementRequest.newBuilder().setStreamId(streamId)
                .setOnlyType(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE).build());
    }

    @Override
    protected void sendRequest(DIRREGISTRY$StreamDevicesForPlacementRequest request, RpcControl control) {
        client.streamDevicesForPlacement(request, control);
    }

    @Override
    protected void applyResponse(DIRREGISTRY$StreamDevicesForPlacementResponse response, boolean initial) {
        SortedMap<Long, DeviceInfo> devices = new TreeMap<>();
        // An initial response starts from an empty map, so any device missing from the full table
        // is dropped. A later response starts from a copy of the current table, keyed by device
        // id. For example, with devices 3 and 9 held and an update that lists only 9, device 3 is
        // kept and device 9 is replaced.
        for (DeviceInfo d : initial ? Collections.<DeviceInfo>emptyList() : table.getAllDevices()) {
            devices.put(d.getDeviceRef().getDeviceId(), d);
        }
        // The removal runs before the listed devices are added, so a device both removed and
        // listed in the same response ends up present.
        if (response.hasDeviceIdWithoutDataContent()) {
            devices.remove(response.getDeviceIdWithoutDataContent());
        }
        for (DIRREGISTRY$DeviceInfoForPlacement d : response.getDeviceList()) {
            List<InetAddress> addresses = new ArrayList<>();
            for (DIRDATAMODEL$NetworkEndpoint endpoint : d.getNetworkEndpointList()) {
                // Guava's InetAddresses.forString accepts only IP literals and throws on anything
                // else. If it throws, the fields keep their old values, because they are assigned
                // only at the end.
                addresses.add(InetAddresses.forString(endpoint.getIpAddress()));
            }
            devices.put(d.getDeviceId(), DeviceInfo.builder()
                    .setEndpoint(new ServiceUuid(d.getServiceUuid()))
                    .setAddresses(addresses)
                    .setDeviceRef(new ConfigHelper(d.getDeviceId(), DIRTYPES$ServiceOrDeviceType.DATA_DEVICE))
                    .setStatus(d.getMode())
                    .setTags(d.getTags().getTagsList())
                    .setAvailable(d.getIsAvailable())
                    .setUsedBytes(d.getUsedBytes())
                    .setCapacity(d.getCapacityBytes())
                    .setVolumeRefCount(d.getVolumeDatabaseCount())
                    .addFailureDomains(d.getFailureDomainInfoList())
                    .build());
        }
        DeviceTable newTable = new DeviceTable(devices,
                DeviceRegistry.createPlaceholderLookup(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE));
        // The table is published first, then the index built from the same map, then the sequence
        // number from the response's version log.
        table = newTable;
        index = new DeviceIndex(new ArrayList<>(devices.values()), newTable);
        sequenceNumber = response.getVersionLogSequenceNumber().getSequenceNo();
    }

    @Override
    protected String describe() {
        // Shows the device count of the current table, e.g. "data devices (12)".
        return "data devices (" + table.getAllDevices().size() + ")";
    }

    public CapacityPolicy getCapacityPolicy() {
        return capacityPolicy;
    }

    @Override
    public Collection<DeviceInfo> getDevices() {
        return table.getAllDevices();
    }

    @Override
    public Collection<DeviceInfo> getRegisteredDevices() {
        return table.getAllDevices();
    }

    @Override
    public DeviceIndex getDeviceIndex() {
        return index;
    }

    @Override
    public DeviceInfo getDevice(long id) {
        return table.getDevice(id);
    }

    @Override
    public DeviceTable getDeviceTable() {
        return table;
    }

    /** The table as of now; later stream updates do not change it. */
    public DeviceTable getDeviceSnapshot() {
        return table;
    }

    @Override
    public void setSequenceNumber(DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
        // This value is overwritten by the next response applyResponse handles.
        this.sequenceNumber = sequenceNumber.getSequenceNo();
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }
}
