/*
 * Turns one shared descriptor builder into a per-volume descriptor by replacing the builder's
 * volume restriction with the given volume and building. Deleted volumes map to null.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;

import java.util.function.Function;

class VolumeRestrictFunction implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {

    /**
     * The builder is not copied, so every call changes the same instance that the caller passed
     * in.
     */
    final MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder;

    VolumeRestrictFunction(MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder) {
        this.builder = builder;
    }

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Volume volume) {
        if (volume.isDeleted()) {
            return null;
        }
        // The shared builder is reused, so only the current volume stays in the restriction.
        builder.clearRestrictToVolumes();
        builder.addRestrictToVolumes(volume.getUuid());
        // build() takes a snapshot, so earlier descriptors keep their own volume even after the
        // builder is changed for the next one.
        return builder.build();
    }
}
