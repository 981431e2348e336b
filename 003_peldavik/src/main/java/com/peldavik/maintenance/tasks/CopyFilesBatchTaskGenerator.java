/*
 * Splits a COPY_FILES_BATCH request into one COPY_FILES descriptor per job in its copy-files
 * settings. Each descriptor carries settings holding just that one job and is restricted to the
 * job's source volume, so each job becomes a separate task. The result keeps the order of the
 * jobs.
 */
package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

class CopyFilesBatchTaskGenerator extends TaskGenerator {
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> copyFilesTypes = Collections
      .unmodifiableCollection(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.COPY_FILES));

  @Override
  MAINTENANCEDATAMODEL$TaskType getTaskType() {
    return MAINTENANCEDATAMODEL$TaskType.COPY_FILES_BATCH;
  }

  @Override
  Collection<MAINTENANCEDATAMODEL$TaskType> getSupportedTypes() {
    return copyFilesTypes;
  }

  @Override
  public Collection<MAINTENANCEDATAMODEL$TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    MAINTENANCEDATAMODEL$CopyFilesSettings settings = task.getCopyFilesSettings();
    // The list is sized to the job count because exactly one descriptor is added per job, and zero
    // jobs give an empty list.
    List<MAINTENANCEDATAMODEL$TaskDescriptor> result = new ArrayList<MAINTENANCEDATAMODEL$TaskDescriptor>(settings.getJobCount());
    for (MAINTENANCEDATAMODEL$CopyFilesSettings$Job job : settings.getJobList()) {
      result.add(createDescriptor(job));
    }
    return result;
  }

  private static MAINTENANCEDATAMODEL$TaskDescriptor createDescriptor(MAINTENANCEDATAMODEL$CopyFilesSettings$Job job) {
    // For example, a batch of three jobs reading from volumes A, B and A yields three descriptors,
    // two restricted to A and one to B, each carrying one job.
    return MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.COPY_FILES)
        .addRestrictToVolumesBytes(job.getSource().getPeldavik().getVolumeBytes())
        .setCopyFilesSettings(
            MAINTENANCEDATAMODEL$CopyFilesSettings.newBuilder().addJob(job).build()).build();
  }

}
