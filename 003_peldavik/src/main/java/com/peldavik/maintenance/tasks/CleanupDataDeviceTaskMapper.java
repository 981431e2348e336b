/*
 * Maps one device to a CLEANUP_DATA_DEVICE descriptor restricted to its id. It returns null unless
 * the device holds data content and its status is in CleanupTaskGenerator.activeDeviceStatuses.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.function.Function;

class CleanupDataDeviceTaskMapper implements Function<AbstractDevice, MAINTENANCEDATAMODEL$TaskDescriptor> {

  @Override
  public MAINTENANCEDATAMODEL$TaskDescriptor apply(AbstractDevice device) {
    return createDescriptor(device);
  }


  public MAINTENANCEDATAMODEL$TaskDescriptor createDescriptor(AbstractDevice device) {
    // For example, a DRAIN device with data content passes both checks, while an ONLINE device
    // without data content stops here with null.
    if (!device.hasContent(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
      return null;
    }
    // CleanupTaskGenerator owns this status set, so changing it changes which devices this mapper
    // accepts.
    if (!CleanupTaskGenerator.activeDeviceStatuses.contains(device.getDeviceStatus())) {
      return null;
    }
    return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .addRestrictToDevices(device.getDeviceId())
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.CLEANUP_DATA_DEVICE)
        .build();
  }

}
