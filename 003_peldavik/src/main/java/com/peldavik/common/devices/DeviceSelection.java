/*
 * A read-only collection of devices given by a sorted set of ids: size comes from the ids, and
 * iteration passes them to a DeviceIterator over the index.
 */
package com.peldavik.common.devices;

import java.util.AbstractCollection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedSet;

/** Devices chosen from a {@link DeviceIndex}, by id; resolved through the index's device table. */
public class DeviceSelection extends AbstractCollection<DeviceInfo> {

    /**
     * A shared empty selection with no index; iterator returns an empty iterator for an empty id
     * set, so the index is never used.
     */
    public static final DeviceSelection NONE = new DeviceSelection(null, Collections.emptySortedSet());

    private final DeviceIndex index;
    private final SortedSet<Long> deviceIds;

    DeviceSelection(DeviceIndex index, SortedSet<Long> deviceIds) {
        this.index = index;
        this.deviceIds = deviceIds;
    }

    public SortedSet<Long> getDeviceIds() {
        return Collections.unmodifiableSortedSet(deviceIds);
    }

    @Override
    public Iterator<DeviceInfo> iterator() {
        return deviceIds.isEmpty() ? Collections.emptyIterator() : new DeviceIterator(index, deviceIds.iterator());
    }

    @Override
    public int size() {
        return deviceIds.size();
    }
}
