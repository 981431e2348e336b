/*
 * Maps one volume to a DELETE_FILES_IN_VOLUME descriptor restricted to its UUID, carrying the
 * delete-files settings fixed at construction. A volume excluded from maintenance maps to null.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$DeleteFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class DeleteFilesInVolumeTaskMapper implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {

  /**
   * The same settings go into every descriptor this instance builds.
   */
  final MAINTENANCEDATAMODEL$DeleteFilesSettings settings;

  DeleteFilesInVolumeTaskMapper(MAINTENANCEDATAMODEL$DeleteFilesSettings settings) {
    this.settings = settings;
  }

  @Override
  public MAINTENANCEDATAMODEL$TaskDescriptor apply(Volume volume) {
    return createDescriptor(volume);
  }

  public MAINTENANCEDATAMODEL$TaskDescriptor createDescriptor(Volume volume) {
    // An excluded volume gets no descriptor, so no delete task is described for it by this mapper.
    if (volume.isExcludedFromMaintenance()) {
      return null;
    }
    return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUME)
        .addRestrictToVolumes(volume.getUuid())
        .setDeleteFilesSettings(settings)
        .build();
  }

}
