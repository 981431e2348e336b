package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.function.Function;

/**
 * Maps one volume to an ANALYZE_VOLUME descriptor restricted to that volume.
 */
class AnalyzeVolumeTaskMapper implements Function<Volume, TaskDescriptor> {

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
        .setTaskType(TaskType.ANALYZE_VOLUME)
        .addRestrictToVolumes(volume.getUuid())
        .build();
  }

}
