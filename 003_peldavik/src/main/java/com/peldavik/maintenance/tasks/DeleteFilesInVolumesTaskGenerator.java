/*
 * Expands a DELETE_FILES_IN_VOLUMES request into per-volume DELETE_FILES_IN_VOLUME descriptors.
 * generate wraps the request's delete-files settings in a new DeleteFilesInVolumeTaskMapper and
 * lets the inherited addForRestrictedVolumes helper fill the returned list. Every descriptor from
 * one call therefore shares the same settings.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$DeleteFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

class DeleteFilesInVolumesTaskGenerator extends TaskGenerator {
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> deleteFilesTypes =
      Collections.unmodifiableCollection(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUME));

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUMES;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return deleteFilesTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    List<MAINTENANCEDATAMODEL$TaskDescriptor> result = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>();
    // The mapper is rebuilt on each call because the settings come from each request.
    addForRestrictedVolumes(state, task, createMapper(task.getDeleteFilesSettings()), result);
    return result;
  }

  /**
   * It takes only the settings, so the mapper never sees the rest of the request.
   */
  private static Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> createMapper(
      MAINTENANCEDATAMODEL$DeleteFilesSettings settings) {
    return new DeleteFilesInVolumeTaskMapper(settings);
  }

}
