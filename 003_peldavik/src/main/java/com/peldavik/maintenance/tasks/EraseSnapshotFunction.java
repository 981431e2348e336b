/*
 * Maps a volume that is not deleted to an ERASE_SNAPSHOT descriptor restricted to that volume's
 * UUID, and maps a deleted volume to null.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class EraseSnapshotFunction implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {
    @Override
    public MAINTENANCEDATAMODEL$TaskDescriptor apply(Volume volume) {
        if (volume.isDeleted()) {
            return null;
        }
        // Holds no state, which lets EraseSnapshotsTasks keep a single static instance.
        return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder().setTaskType(MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOT).addRestrictToVolumes(volume.getUuid())
                .build();
    }
}
