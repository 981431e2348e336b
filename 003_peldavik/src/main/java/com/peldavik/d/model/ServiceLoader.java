package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Adds the stored services to a system state being built, see {@link SystemStateFactory}.
 */
class ServiceLoader implements RecordVisitor<DIRDATAMODEL$NetworkServiceRegistration> {
    final SystemStateFactory factory;
    final RegistryState state;

    ServiceLoader(SystemStateFactory factory, RegistryState state) {
        this.factory = factory;
        this.state = state;
    }

    @Override
    public boolean visit(String key, DIRDATAMODEL$NetworkServiceRegistration value) {
        // A registered service loaded from the database is handed to the listener as a new one is.
        if (state.addService(null, value) && factory.getHandler() != null && !ServiceFilter.isUnregistered(value)) {
            factory.getHandler().registerService(value.getServiceType(), value.getUuid());
        }
        return false;
    }
}
