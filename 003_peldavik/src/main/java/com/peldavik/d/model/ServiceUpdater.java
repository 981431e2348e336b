/*
 * Remapping function that RegistryState.addService passes to compute. With no mapping for the
 * uuid, it installs the prepared service. When a mapping exists, it applies the registration to
 * that service at the given sequence number and keeps it.
 */
package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.db.log.LogSequenceNumber;

import java.util.function.BiFunction;

/**
 * Remapping function for updating services, see {@link RegistryState#addService}.
 */
class ServiceUpdater implements BiFunction {

    final DeviceService service;
    final DIRDATAMODEL$NetworkServiceRegistration registration;
    final LogSequenceNumber context;
    final RegistryState owner;

    ServiceUpdater(RegistryState owner, DeviceService service, LogSequenceNumber context,  DIRDATAMODEL$NetworkServiceRegistration registration) {
        this.owner = owner;
        this.service = service;
        this.context = context;
        this.registration = registration;
    }

    public DeviceService computeService(final String uuid, final DeviceService oldValue) {
        if (oldValue == null) {
            // The prepared service is null when addService saw the uuid already present; returning
            // null then leaves the map without an entry.
            return service;
        } else {
            // The result of update is ignored; the existing service stays mapped either way.
            oldValue.update(context,registration);
            return oldValue;
        }
    }

    @Override
    public Object apply(Object key, Object value) {
        return computeService((String)key,(DeviceService)value);
    }
}
