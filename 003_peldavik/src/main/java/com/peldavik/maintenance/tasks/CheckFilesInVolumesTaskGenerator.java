/*
 * Expands a CHECK_FILES_IN_VOLUMES request into one CHECK_FILES_IN_VOLUME descriptor per volume.
 * With no volume restriction it covers every volume in the system state; otherwise it uses the
 * requested volume ids as given, without looking them up. Unlike the mapper-based generators, it
 * applies no exclusion check to volumes.
 */
package com.peldavik.maintenance.tasks;

import com.google.protobuf.ByteString;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

class CheckFilesInVolumesTaskGenerator extends TaskGenerator {
  /**
   * Collections.singleton is already immutable, so no unmodifiable wrapper is needed.
   */
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> checkFilesTypes = Collections
      .singleton(MAINTENANCEDATAMODEL$TaskType.CHECK_FILES_IN_VOLUME);

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.CHECK_FILES_IN_VOLUMES;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return checkFilesTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    Collection<MAINTENANCEDATAMODEL$TaskDescriptor> result = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>();
    if (task.getRestrictToVolumesList().isEmpty()) {
      // Volumes flagged as excluded from maintenance are included too, since no mapper filters
      // them here.
      for (Volume volume : state.getVolumes()) {
        result.add(createDescriptor(volume.getUuidBytes()));
      }
    } else {
      // Ids are copied as raw bytes, so ids unknown to the state still yield descriptors, and
      // duplicate ids yield duplicate descriptors.
      for (ByteString volumeId : task.getRestrictToVolumesList().asByteStringList()) {
        result.add(createDescriptor(volumeId));
      }
    }
    return result;
  }

  private static MAINTENANCEDATAMODEL$TaskDescriptor createDescriptor(ByteString volumeId) {
    return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.CHECK_FILES_IN_VOLUME)
        .addRestrictToVolumesBytes(volumeId)
        .build();
  }

}
