/*
 * Guava predicate used by devicesForService to match a device when any of its content entries has
 * a service UUID equal to the one it was built with.
 */
package com.peldavik.registry.database.dao;

import com.google.common.base.Predicate;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;

class ServiceUuidPredicate implements Predicate {
    final DeviceRegistry registry;
    final String serviceUuid;

    ServiceUuidPredicate(final DeviceRegistry registry,
                         final String serviceUuid) {
        this.registry = registry;
        this.serviceUuid = serviceUuid;
    }

    public boolean hasServiceUuid(final DIRDATAMODEL$StorageDevice candidateDevice) {
        for (final DIRDATAMODEL$DeviceContent content :
                candidateDevice.getContentList()) {
            if (content.getServiceUuid().equals(serviceUuid)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean apply(final Object o) {
        // The argument must be a StorageDevice, otherwise the cast throws ClassCastException. A
        // device with no content entries never matches.
        return hasServiceUuid((DIRDATAMODEL$StorageDevice)o);
    }
}
