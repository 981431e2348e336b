/*
 * Splits a CATCH_UP request into metadata and data catch-up descriptors. It walks the requested
 * device ids, emitting one CATCH_UP_METADATA_DEVICE descriptor per device with metadata content
 * and collecting the ids of devices with data content. It then has the inherited addForVolumes
 * helper emit per-volume CATCH_UP_DATA_DEVICE descriptors restricted to those ids. When no devices
 * are requested, it emits data descriptors for volumes with an empty device restriction.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.function.Function;

class CatchUpTaskGenerator extends TaskGenerator {
  /**
   * Both child types are listed because one request can yield both metadata and data tasks.
   */
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> catchUpTypes = Collections
      .unmodifiableCollection(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA_DEVICE,
          MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE));

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.CATCH_UP;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return catchUpTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    DIRTYPES$DatabaseSequenceNumber dbSequenceNumber = state.getSequenceNumber();
    // Despite its name, this list also receives the data descriptors and is the result that gets
    // returned.
    Collection<MAINTENANCEDATAMODEL$TaskDescriptor> metadataTasks = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>();
    Collection<Long> dataDevices = new ArrayList<Long>();
    // find devices
    for (long deviceId : task.getRestrictToDevicesList()) {
      AbstractDevice device = state.getDevice(deviceId);
      // Ids with no matching device in the state are skipped silently.
      if (device == null) {
        continue;
      }
      // The two content checks are independent, so a device holding both content types gets a
      // metadata descriptor and also joins the data list.
      if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE)) {
        metadataTasks.add(createMetadataTaskDescriptor(task, deviceId));
      }
      if (device.hasContentEntry(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
        dataDevices.add(device.getDeviceId());
      }
    }
    // for all selected devices that are data devices, make one task per volume
    if (!dataDevices.isEmpty()) {
      addForVolumes(state, task, createDataMapper(task, dataDevices, dbSequenceNumber),
          metadataTasks);
    }
    // for all volumes, if no device was selected
    if (task.getRestrictToDevicesList().isEmpty()) {
      // An empty restriction means the loop never ran, so no metadata descriptors exist yet.
      assert metadataTasks.isEmpty();
      addForVolumes(state, task, createDataMapper(task, Collections.emptyList(), dbSequenceNumber),
          metadataTasks);
    }
    return metadataTasks;
  }

  private static MAINTENANCEDATAMODEL$TaskDescriptor createMetadataTaskDescriptor(MaintenanceTask request, long deviceId) {
    return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE)
        .addRestrictToDevices(deviceId)
        .setCatchUpSettings(request.getCatchUpSettings()).build();
  }

  private static Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> createDataMapper(MaintenanceTask request,
      Collection<Long> deviceIds, DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
    return new CatchUpDataDevicesTaskMapper(deviceIds, request, sequenceNumber);
  }

}
