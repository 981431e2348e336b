package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.function.Function;

/**
 * Maps one volume to a CLEANUP_VOLUME descriptor restricted to that volume.
 */
class CleanupVolumeTaskMapper implements Function<Volume, TaskDescriptor> {

  @Override
  public TaskDescriptor apply(Volume volume) {
    return createDescriptor(volume);
  }


  public TaskDescriptor createDescriptor(Volume volume) {
    // Volumes excluded from maintenance yield null.
    if (volume.isExcludedFromMaintenance()) {
      return null;
    }
    return TaskDescriptor.newBuilder()
        .setTaskType(TaskType.CLEANUP_VOLUME)
        .addRestrictToVolumes(volume.getUuid())
        .build();
  }

}
