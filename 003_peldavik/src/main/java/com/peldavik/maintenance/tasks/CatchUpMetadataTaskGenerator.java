/*
 * Expands a CATCH_UP_METADATA request into CATCH_UP_METADATA_DEVICE descriptors for the devices
 * the request selects. generate wraps the request's catch-up settings in a new
 * CatchUpMetadataDeviceTaskMapper. It passes that mapper to the inherited addForRestrictedDevices
 * helper, which fills the list that is returned.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

class CatchUpMetadataTaskGenerator extends TaskGenerator {

  private static final Collection<MAINTENANCEDATAMODEL$TaskType> catchUpMetadataTypes = Collections
      .unmodifiableCollection(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE));

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return catchUpMetadataTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    List<MAINTENANCEDATAMODEL$TaskDescriptor> result = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>();
    // The settings are pulled from the request before mapping, so all devices handled in one call
    // get the same settings.
    addForRestrictedDevices(state, task, createMapper(task.getCatchUpSettings()), result);
    return result;
  }

  /**
   * The mapper takes only the catch-up settings, not the whole request.
   */
  private static Function<AbstractDevice, MAINTENANCEDATAMODEL$TaskDescriptor> createMapper(
      MAINTENANCEDATAMODEL$CatchUpSettings catchUpSettings) {
    return new CatchUpMetadataDeviceTaskMapper(catchUpSettings);
  }

}
