/*
 * Keeps a list of data devices that load fills from the registry client and serves it through the
 * DeviceRegistry methods. Until a load succeeds, the list is empty and the table is
 * DeviceTable.DATA_DEVICES. getSnapshot returns this object itself, so a caller holding the
 * snapshot sees any later load. Each successful load replaces both the list and the id table.
 */
package com.peldavik.maintenance;

import com.peldavik.common.devices.DeviceIndex;
import com.peldavik.common.devices.DeviceInfo;
import com.peldavik.common.devices.DeviceRegistry;
import com.peldavik.common.devices.DeviceTable;
import com.peldavik.d.registry.DeviceRegistryClient;
import com.peldavik.foundation.concurrent.ResultHandler;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.DIRTYPES$ServiceOrDeviceType;
import com.peldavik.task.throttle.LocalRegistry;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Function;

/**
 * The data devices of a rebalance task, fetched once from the registry service. The rebalance task
 * picks its candidate devices from it, and the copy rate limiter of the same task looks its copy
 * targets up in it.
 */
public class RebalanceFileSource implements DeviceListLoader, DeviceRegistry {
    /**
     * Built once and shared by every table that load builds.
     */
    private static final Function<Long, DeviceInfo> PLACEHOLDERS =
            DeviceRegistry.createPlaceholderLookup(DIRTYPES$ServiceOrDeviceType.DATA_DEVICE);

    private final DeviceRegistryClient registryClient;
    private volatile List<DeviceInfo> devices = Collections.emptyList();
    private volatile DeviceTable deviceTable = DeviceTable.DATA_DEVICES;
    private volatile long sequenceNumber;

    public RebalanceFileSource(DeviceRegistryClient registryClient) {
        this.registryClient = registryClient;
    }

    @Override
    public void load(LocalRegistry statusLog, final ResultHandler callback) {
        registryClient.getDataDevices(statusLog, new ResultHandler<List<DeviceInfo>, Object>() {
            @Override
            public void onSuccess(List<DeviceInfo> result) {
                // A TreeMap keys the table by device id in ascending order. If a device id is
                // listed twice, the table keeps the later entry, while the list keeps both.
                SortedMap<Long, DeviceInfo> byId = new TreeMap<>();
                for (DeviceInfo device : result) {
                    byId.put(device.getDeviceRef().getDeviceId(), device);
                }
                // On success the list is replaced first, then the table, and the callback succeeds
                // with null. On failure both keep their previous values and the error is passed on
                // unchanged.
                devices = Collections.unmodifiableList(result);
                deviceTable = new DeviceTable(byId, PLACEHOLDERS);
                callback.succeed(null);
            }

            @Override
            public void onFailure(Object error) {
                callback.fail(error);
            }
        });
    }

    @Override
    public DeviceRegistry getSnapshot() {
        return this;
    }

    @Override
    public Collection<DeviceInfo> getDevices() {
        // getDevices and getRegisteredDevices return the same unmodifiable list, so here the
        // registered devices and the current devices are the same set.
        return devices;
    }

    @Override
    public Collection<DeviceInfo> getRegisteredDevices() {
        return devices;
    }

    @Override
    public DeviceIndex getDeviceIndex() {
        // A new index is built on each call from whatever list and table are current at that
        // moment.
        return new DeviceIndex(devices, deviceTable);
    }

    @Override
    public DeviceInfo getDevice(long id) {
        return deviceTable.getDevice(id);
    }

    @Override
    public DeviceTable getDeviceTable() {
        return deviceTable;
    }

    @Override
    public long getSequenceNumber() {
        return sequenceNumber;
    }

    @Override
    public void setSequenceNumber(DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
        // Only the number itself is kept from the message. getSequenceNumber returns it, and it is
        // 0 until this is first called.
        this.sequenceNumber = sequenceNumber.getSequenceNo();
    }
}
