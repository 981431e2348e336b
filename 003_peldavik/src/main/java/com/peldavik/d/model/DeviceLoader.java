package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.registry.database.RecordVisitor;

/**
 * Adds the stored devices to a system state being built, see {@link SystemStateFactory}.
 */
class DeviceLoader implements RecordVisitor<DIRDATAMODEL$StorageDevice> {
    final SystemStateFactory factory;
    final RegistryState state;

    DeviceLoader(SystemStateFactory factory, RegistryState state) {
        this.factory = factory;
        this.state = state;
    }

    @Override
    public boolean visit(String key, DIRDATAMODEL$StorageDevice value) {
        state.addDevice(null, value);
        return false;
    }
}
