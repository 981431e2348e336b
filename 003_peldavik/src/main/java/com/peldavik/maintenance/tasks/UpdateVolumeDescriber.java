/*
 * Produces one descriptor per non-excluded volume from a builder shared across calls. Each call
 * replaces only the volume restriction; all other fields come from the builder as the caller
 * prepared it.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;

import java.util.function.Function;

/**
 * Generates a {@link MAINTENANCEDATAMODEL$TaskDescriptor} from the shared builder,
 * restricted to the provided volume.
 */
class UpdateVolumeDescriber implements Function {
    final MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder;

    UpdateVolumeDescriber(MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder) {
        this.builder = builder;
    }

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Object o) {
        return describeVolume((Volume) o);
    }

    public MAINTENANCEDATAMODEL$TaskDescriptor describeVolume(Volume v) {
        if (v.isExcluded()) {
            return null;
        }
        // Clearing first keeps each descriptor restricted to a single volume; without it, the
        // uuids of earlier volumes would accumulate.
        builder.clearRestrictToVolumes();
        builder.addRestrictToVolumes(v.getUuid());
        return builder.build();
    }
}
