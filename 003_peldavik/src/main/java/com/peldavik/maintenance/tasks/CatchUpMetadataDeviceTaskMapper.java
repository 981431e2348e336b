package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.function.Function;

/**
 * Maps one device to a CATCH_UP_METADATA_DEVICE descriptor with fixed catch-up settings.
 */
class CatchUpMetadataDeviceTaskMapper implements Function<AbstractDevice, TaskDescriptor> {

  final CatchUpSettings settings;

  CatchUpMetadataDeviceTaskMapper(CatchUpSettings settings) {
    this.settings = settings;
  }

  @Override
  public TaskDescriptor apply(AbstractDevice device) {
    return createDescriptor(device);
  }

  public TaskDescriptor createDescriptor(AbstractDevice device) {
    // No filter here: every device passed in yields a non-null descriptor.
    return TaskDescriptor.newBuilder()
        .setTaskType(TaskType.CATCH_UP_METADATA_DEVICE)
        .addRestrictToDevices(device.getDeviceId())
        .setCatchUpSettings(settings)
        .build();
  }

}
