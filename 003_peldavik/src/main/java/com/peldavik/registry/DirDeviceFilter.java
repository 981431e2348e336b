/*
 * Predicate that keeps storage devices with at least one content entry of type DIR_DEVICE.
 * UnusedDeviceChecker passes it to the device table's filter. Any input that is not a
 * StorageDevice fails the cast with ClassCastException.
 */
package com.peldavik.registry;

import com.google.common.base.Predicate;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

class DirDeviceFilter implements Predicate {
    final UnusedDeviceChecker owner;

    DirDeviceFilter(UnusedDeviceChecker owner) {
        this.owner = owner;
    }

    /**
     * Returns at the first matching entry; a device with an empty content list yields false.
     */
    public boolean hasDirDevice(DIRDATAMODEL$StorageDevice device) {
        for (final DIRDATAMODEL$DeviceContent c : device.getContentList()) {
            if (c.getContentType() == DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(Object input) {
        return hasDirDevice((DIRDATAMODEL$StorageDevice) input);
    }
}
