/*
 * Maps one volume to a REACCOUNT_VOLUME descriptor restricted to that volume's uuid. An excluded
 * volume maps to null instead, and TaskGenerator.addDescriptor drops it.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

/**
 * Generates a {@link MAINTENANCEDATAMODEL$TaskDescriptor} to run Reaccounting for the
 * provided volume.
 *
 * @see MAINTENANCEDATAMODEL$TaskType#REACCOUNT_VOLUME
 */
class ReaccountVolumeDescriber implements Function {

    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Object o) {
        // The cast throws ClassCastException for anything other than a Volume. The shown caller
        // passes only volumes, through addForRestrictedVolumes.
        return describeVolume((Volume) o);
    }

    public MAINTENANCEDATAMODEL$TaskDescriptor describeVolume(Volume v) {
        // An excluded volume yields no task at all rather than an empty one.
        if (v.isExcluded()) {
            return null;
        }

        MAINTENANCEDATAMODEL$TaskDescriptor descriptor =
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                    .setTaskType(MAINTENANCEDATAMODEL$TaskType.REACCOUNT_VOLUME)
                    .addRestrictToVolumes(v.getUuid())
                    .build();

        return descriptor;
    }
}
