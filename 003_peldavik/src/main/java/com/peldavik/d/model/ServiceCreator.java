/*
 * Remapping function for the services map, used by RegistryState.getOrCreateService. It keeps an
 * existing service and otherwise asks the owning state to build one from the given uuid and
 * content type.
 */
package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;

import java.util.function.BiFunction;

class ServiceCreator implements BiFunction {

    /**
     * getOrCreateService passes the service uuid here, and it is forwarded as the uuid of a newly
     * created service.
     */
    final String serviceType;
    final DIRDATAMODEL$DeviceContent$ContentType contentType;
    final RegistryState owner;

    ServiceCreator(RegistryState owner,final String serviceType, final DIRDATAMODEL$DeviceContent$ContentType contentType) {
        this.owner = owner;
        this.serviceType = serviceType;
        this.contentType = contentType;
    }



    public DeviceService createServiceIfAbsent(final String uuid, final DeviceService oldValue) {
        if (oldValue == null) {
            return owner.createServiceOfType(serviceType, contentType);
        } else {
            return oldValue;
        }
    }

    @Override
    public Object apply(Object o, Object o2) {
        // Untyped bridge for Map.compute: the key is the uuid and the value is the current mapping
        // or null.
        return createServiceIfAbsent((String)o,(DeviceService)o2);
    }
}
