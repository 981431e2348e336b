/*
 * Guava predicate that accepts a storage device when its status is in the given set, or any device
 * when the set is null; apply casts the input and delegates to matchesStatus.
 */
package com.peldavik.registry.service;

import com.google.common.base.Predicate;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

import java.util.Set;

class DeviceStatusFilter implements Predicate {
    final Set allowedStatuses;
    final DeviceRegistryService owner;

    DeviceStatusFilter(DeviceRegistryService owner, Set allowedStatuses) {
        this.owner = owner;
        this.allowedStatuses = allowedStatuses;
    }

    /**
     * Example: with a set of ONLINE and DRAIN, an OFFLINE device is rejected; an empty set rejects
     * every device.
     */
    public boolean matchesStatus(DIRDATAMODEL$StorageDevice device) {
        return allowedStatuses == null
                || allowedStatuses.contains(device.getDeviceStatus());
    }

    @Override
    public boolean apply(Object input) {
        return matchesStatus((DIRDATAMODEL$StorageDevice) input);
    }
}
