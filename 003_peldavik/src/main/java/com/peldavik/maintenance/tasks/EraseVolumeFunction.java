/*
 * Maps a deleted volume to an ERASE_VOLUME descriptor restricted to its UUID. It does the opposite
 * of the snapshot and placement functions, which skip deleted volumes.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class EraseVolumeFunction implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {
    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Volume volume) {
        // Only volumes that are already deleted get erased.
        if (!volume.isDeleted()) {
            return null;
        }
        // Creates a new descriptor on each call and keeps no state, so one instance can be shared.
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUME).addRestrictToVolumes(volume.getUuid())
                .build();
    }
}
