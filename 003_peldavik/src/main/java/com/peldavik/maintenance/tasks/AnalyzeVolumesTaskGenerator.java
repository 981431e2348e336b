/*
 * Expands an ANALYZE_VOLUMES request into per-volume ANALYZE_VOLUME descriptors. generate passes
 * one shared AnalyzeVolumeTaskMapper, which has no fields, to the inherited
 * addForRestrictedVolumes helper. That helper fills a fresh list, which generate then returns.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Function;

class AnalyzeVolumesTaskGenerator extends TaskGenerator {
  /**
   * This is the one child type this generator emits, wrapped read-only so callers of
   * getSupportedTypes cannot change it.
   */
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> analyzeVolumeTypes = Collections
      .unmodifiableCollection(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUME));
  /**
   * The mapper is static because it has no fields, so one instance serves every call.
   */
  private static final Function<Volume, MAINTENANCEDATAMODEL$TaskDescriptor> analyzeVolumeMapper =
      new AnalyzeVolumeTaskMapper();

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUMES;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return analyzeVolumeTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    // A new list is made per call, so the results of separate calls share no storage.
    List<MAINTENANCEDATAMODEL$TaskDescriptor> result = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>();
    addForRestrictedVolumes(state, task, analyzeVolumeMapper, result);
    return result;
  }

}
