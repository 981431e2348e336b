/*
 * Builds descriptors of the same shape as CatchUpDataDeviceTaskMapper, except that the device
 * restriction comes from an explicit id collection rather than from the request.
 * CatchUpTaskGenerator uses it to restrict data catch-up to the devices it found to hold data
 * content. When no devices were named, that generator passes an empty collection instead.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collection;
import java.util.function.Function;

class CatchUpDataDevicesTaskMapper implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {

  /**
   * This collection is copied whole into each descriptor's device restriction, and an empty
   * collection adds no device entries.
   */
  final Collection<Long> deviceIds;
  final MaintenanceTask request;
  final DIRTYPES$DatabaseSequenceNumber sequenceNumber;

  CatchUpDataDevicesTaskMapper(Collection<Long> deviceIds, MaintenanceTask request,
      DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
    this.deviceIds = deviceIds;
    // Only the request's catch-up settings are read, and its own device list is not used by this
    // mapper.
    this.request = request;
    this.sequenceNumber = sequenceNumber;
  }

  @Override
  public MAINTENANCEDATAMODEL$TaskDescriptor apply(Volume volume) {
    return createDescriptor(volume);
  }

  public MAINTENANCEDATAMODEL$TaskDescriptor createDescriptor(Volume volume) {
    if (volume.isExcludedFromMaintenance()) {
      return null;
    }
    return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA_DEVICE)
        .addRestrictToVolumes(volume.getUuid())
        .addAllRestrictToDevices(deviceIds)
        .setCatchUpSettings(request.getCatchUpSettings())
        .setMinimumUpdateLogSequenceNumber(sequenceNumber)
        .build();
  }

}
