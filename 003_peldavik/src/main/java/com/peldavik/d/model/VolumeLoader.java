package com.peldavik.d.model;

import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.registry.database.RecordVisitor;
import com.peldavik.registry.database.dao.BatchWriter;

/**
 * Adds the stored volumes to a system state being built and hands each volume's tenant to the
 * quota batch, see {@link SystemStateFactory}.
 */
class VolumeLoader implements RecordVisitor<DIRDATAMODEL$FilesystemVolume> {
    final SystemStateFactory factory;
    final RegistryState state;
    final BatchWriter batch;

    VolumeLoader(SystemStateFactory factory, RegistryState state, BatchWriter batch) {
        this.factory = factory;
        this.state = state;
        this.batch = batch;
    }

    @Override
    public boolean visit(String key, DIRDATAMODEL$FilesystemVolume volume) {
        state.addVolume(null, volume);
        batch.put(volume.getUuidBytes(), volume.getTenantIdBytes());
        return false;
    }
}
