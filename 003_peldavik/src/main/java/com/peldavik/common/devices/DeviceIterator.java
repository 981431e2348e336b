/*
 * Walks a sequence of device ids and turns each into a DeviceInfo through the owning index's
 * current table.
 */
package com.peldavik.common.devices;

import java.util.Iterator;

class DeviceIterator implements Iterator<DeviceInfo> {

    final Iterator<Long> idIterator;
    final DeviceIndex collection;

    DeviceIterator(DeviceIndex collection, Iterator<Long> idIterator) {
        this.collection = collection;
        this.idIterator = idIterator;
    }

    public DeviceInfo nextDevice() {
        // Call getDevice so that the placeholder devices can be resolved if needed
        return collection.deviceTable.getDevice(idIterator.next());
    }

    @Override
    public boolean hasNext() {
        return idIterator.hasNext();
    }

    @Override
    public DeviceInfo next() {
        // remove() is not overridden, so the default throws UnsupportedOperationException.
        return nextDevice();
    }
}
