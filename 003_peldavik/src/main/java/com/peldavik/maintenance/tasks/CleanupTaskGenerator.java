/*
 * Expands a CLEANUP request into CLEANUP_DATA_DEVICE and CLEANUP_VOLUME descriptors. Device
 * descriptors come from CleanupDataDeviceTaskMapper, applied either over all data devices or over
 * the requested devices. Volume descriptors come from CleanupVolumeTaskMapper through the
 * inherited restricted-volume helper, and both kinds land in one returned list.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

class CleanupTaskGenerator extends TaskGenerator {
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> cleanupTypes = Collections
      .unmodifiableCollection(
          EnumSet.of(MAINTENANCEDATAMODEL$TaskType.CLEANUP_DATA_DEVICE, MAINTENANCEDATAMODEL$TaskType.CLEANUP_VOLUME));

  /**
   * Only ONLINE and DRAIN devices get cleanup tasks; the set is package-visible so
   * CleanupDataDeviceTaskMapper can read it.
   */
  static final Set<DIRDATAMODEL$StorageDevice$Status> activeDeviceStatuses =
      Collections.unmodifiableSet(
          EnumSet.of(DIRDATAMODEL$StorageDevice$Status.ONLINE, DIRDATAMODEL$StorageDevice$Status.DRAIN));

  /**
   * Both mappers have no fields, so one static instance of each serves all calls.
   */
  private static final Function<AbstractDevice, MAINTENANCEDATAMODEL$TaskDescriptor> dataDeviceMapper =
      new CleanupDataDeviceTaskMapper();
  private static final Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> volumeMapper =
      new CleanupVolumeTaskMapper();

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.CLEANUP;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return cleanupTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    List<MAINTENANCEDATAMODEL$TaskDescriptor> result = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>();
    // With no restriction at all, every data device is considered.
    if (task.getRestrictToDevicesList().isEmpty() && task.getRestrictToVolumesList().isEmpty()) {
      addForDataDevices(state, dataDeviceMapper, result);
    } else if (!task.getRestrictToDevicesList().isEmpty()) {
      addForRestrictedDevices(state, task, dataDeviceMapper, result);
    }
    // This runs in every case, after the device step, so device descriptors come before volume
    // descriptors in the result.
    addForRestrictedVolumes(state, task, volumeMapper, result);
    return result;
  }

}
