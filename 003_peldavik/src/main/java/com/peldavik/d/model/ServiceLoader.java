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
        state.addService(null, value);
        return false;
    }
}
