/*
 * Expands a CATCH_UP_DATA request into CATCH_UP_DATA_DEVICE descriptors, one per volume chosen by
 * the inherited addForVolumes helper. generate reads the system state's sequence number once and
 * binds it, together with the request, into a new CatchUpDataDeviceTaskMapper. It then returns the
 * list that the helper fills.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRTYPES$DatabaseSequenceNumber;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

class CatchUpDataTaskGenerator extends TaskGenerator {
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> catchUpDataTypes = Collections
      .unmodifiableCollection(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA_DEVICE));

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return catchUpDataTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    // The sequence number is read once before mapping, so every descriptor from this call carries
    // the same minimum sequence number.
    DIRTYPES$DatabaseSequenceNumber dbSequenceNumber = state.getSequenceNumber();
    List<MAINTENANCEDATAMODEL$TaskDescriptor> result = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>();
    addForVolumes(state, task, createMapper(task, dbSequenceNumber), result);
    return result;
  }

  /**
   * A new mapper is built each call because the request and sequence number differ from call to
   * call.
   */
  private static Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> createMapper(
      MaintenanceTask request,
      DIRTYPES$DatabaseSequenceNumber sequenceNumber) {
    return new CatchUpDataDeviceTaskMapper(request, sequenceNumber);
  }

}
