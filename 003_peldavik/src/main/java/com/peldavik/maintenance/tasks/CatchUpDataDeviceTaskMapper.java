/*
 * Builds a CATCH_UP_DATA_DEVICE descriptor for one volume, copying the device restriction and
 * catch-up settings from the request it was built with. It also stamps a minimum update-log
 * sequence number fixed at construction. CatchUpDataTaskGenerator creates one instance per
 * generate call, and an excluded volume maps to null.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.Volume;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class CatchUpDataDeviceTaskMapper implements Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> {

  /**
   * The device list and catch-up settings in every descriptor are copied from this request.
   */
  final MaintenanceTask request;
  /**
   * This becomes the descriptor's minimum update-log sequence number, with the same value used for
   * every volume mapped by this instance.
   */
  final DIRTYPES$DatabaseSequenceNumber sequenceNumber;

  CatchUpDataDeviceTaskMapper(MaintenanceTask request, DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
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
        .addAllRestrictToDevices(request.getRestrictToDevicesList())
        .setCatchUpSettings(request.getCatchUpSettings())
        .setMinimumUpdateLogSequenceNumber(sequenceNumber)
        .build();
  }

}
