/*
 * Holds a set of device ids in ascending order, plus one DomainIndex per failure domain type,
 * filled from each device's named domains at construction. Size, membership and iteration work on
 * the ids alone. Iteration resolves each id through the current DeviceTable, so it yields whatever
 * that table returns, including a fallback device for an unknown id. findMatching goes to the
 * DomainIndex of the requested type.
 */
package com.peldavik.common.devices;

import com.peldavik.proto.DIRREGISTRY$FailureDomainInfo;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;

import java.util.AbstractCollection;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * An index of devices per failure domain.
 */
public class DeviceIndex extends AbstractCollection<DeviceInfo> {

    /**
     * Shared empty index backed by the data-device table.
     */
    public static final DeviceIndex EMPTY = new DeviceIndex(Collections.emptyList(), DeviceTable.DATA_DEVICES);

    /**
     * Indexed by the enum's getNumber(), so those numbers must lie between 0 and values().length -
     * 1.
     */
    private final DomainIndex[] domainIndexes = new DomainIndex[GLOBALCONFIGURATION$FailureDomainType.values().length];
    private final SortedSet<Long> deviceIds;
    /**
     * Volatile so that a table swapped by setDeviceTable is seen by iterators on other threads,
     * which read this field on each next().
     */
    volatile DeviceTable deviceTable;

    public DeviceIndex(Collection<DeviceInfo> devices, DeviceTable deviceTable) {
        for (GLOBALCONFIGURATION$FailureDomainType type: GLOBALCONFIGURATION$FailureDomainType.values()) {
            domainIndexes[type.getNumber()] = new DomainIndex(this, type);
        }
        this.deviceIds = new TreeSet<>();
        for (DeviceInfo device : devices) {
            indexDevice(device);
            // Devices with the same id count once.
            deviceIds.add(device.getDeviceRef().getDeviceId());
        }
        this.setDeviceTable(deviceTable);

    }
    
    public void setDeviceTable(DeviceTable deviceTable) {
        assert deviceTable != null;
        this.deviceTable = deviceTable;
    }
    
    public DeviceTable getDeviceTable() {
        return deviceTable;
    }

    private void indexDevice(DeviceInfo device) {
        // Adds the device to the index of each of its named failure domains.
        for (DIRREGISTRY$FailureDomainInfo domainInfo : device.getFailureDomains()) {
            String name = domainInfo.getName();
            if (!DeviceInfo.NONE.equals(name)) {
                domainIndex(domainInfo.getDomainType()).addDevice(name, device);
            }
        }
    }

    public DeviceSelection findMatching(GLOBALCONFIGURATION$FailureDomainType domainType, Set<String> matches) {
        // Devices whose domain name is NONE are never indexed, so the NONE selection is returned
        // at once.
        if (matches.contains(DeviceInfo.NONE)) {
            return DeviceSelection.NONE;
        }
        return domainIndex(domainType).findMatching(matches);
    }

    @Override
    public boolean isEmpty() {
        return deviceIds.isEmpty();
    }

    @Override
    public int size() {
        return deviceIds.size();
    }

    @Override
    public boolean contains(Object o) {
        // Membership compares device ids only. A non-DeviceInfo argument throws
        // ClassCastException.
        return deviceIds.contains(((DeviceInfo) o).getDeviceRef().getDeviceId());
    }

    @Override
    public Iterator<DeviceInfo> iterator() {
        return iteratorFor(deviceIds);
    }

    private Iterator<DeviceInfo> iteratorFor(Iterable<Long> ids) {
        return new DeviceIterator(this, ids.iterator());
    }

    private DomainIndex domainIndex(GLOBALCONFIGURATION$FailureDomainType domainType) {
        return domainIndexes[domainType.getNumber()];
    }
}
