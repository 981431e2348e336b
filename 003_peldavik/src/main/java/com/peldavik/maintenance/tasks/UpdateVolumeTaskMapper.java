/*
 * Maps one volume to an UPDATE_VOLUME descriptor restricted to its UUID, returning null for
 * volumes excluded from maintenance.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class UpdateVolumeTaskMapper implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Volume volume) {
        // Delegating lets the mapper be used as a Function while createDescriptor stays callable
        // directly.
        return createDescriptor(volume);
    }

    public MAINTENANCEDATAMODEL$TaskDescriptor createDescriptor(Volume volume) {
        // Null, rather than an empty descriptor, marks the volume as skipped to whoever calls
        // apply.
        if (volume.isExcludedFromMaintenance()) {
            return null;
        }
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.UPDATE_VOLUME)
                .addRestrictToVolumes(volume.getUuid())
                .build();
    }

}
