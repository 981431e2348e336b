/*
 * Maps one device to a CATCH_UP_METADATA_DEVICE descriptor restricted to that device's id,
 * carrying the catch-up settings given at construction. Unlike the volume mappers, it never
 * returns null and checks neither the device's content nor its status.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class CatchUpMetadataDeviceTaskMapper implements Function<AbstractDevice, MAINTENANCEDATAMODEL$TaskDescriptor> {

  /**
   * These settings are shared by every descriptor this instance builds.
   */
  final MAINTENANCEDATAMODEL$CatchUpSettings settings;

  CatchUpMetadataDeviceTaskMapper(MAINTENANCEDATAMODEL$CatchUpSettings settings) {
    this.settings = settings;
  }

  @Override
  public MAINTENANCEDATAMODEL$TaskDescriptor apply(AbstractDevice device) {
    return createDescriptor(device);
  }

  public MAINTENANCEDATAMODEL$TaskDescriptor createDescriptor(AbstractDevice device) {
    return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE)
        .addRestrictToDevices(device.getDeviceId())
        .setCatchUpSettings(settings)
        .build();
  }

}
