package com.peldavik.maintenance.tasks;

import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.SystemState;
import com.peldavik.proto.MAINTENANCEDATAMODEL.CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL.TaskType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Splits a COPY_FILES_BATCH request into one COPY_FILES descriptor per job, in job order.
 */
class CopyFilesBatchTaskGenerator extends TaskGenerator {
  private static final Collection<TaskType> copyFilesTypes = Collections
      .unmodifiableCollection(EnumSet.of(TaskType.COPY_FILES));

  @Override
  TaskType getTaskType() {
    return TaskType.COPY_FILES_BATCH;
  }

  @Override
  Collection<TaskType> getSupportedTypes() {
    return copyFilesTypes;
  }

  @Override
  public Collection<TaskDescriptor> generate(SystemState state, MaintenanceTask task) {
    CopyFilesSettings settings = task.getCopyFilesSettings();
    // Sized to the job count since exactly one descriptor is built per job; zero jobs yield an
    // empty list.
    List<TaskDescriptor> result = new ArrayList<TaskDescriptor>(settings.getJobCount());
    for (CopyFilesSettings.Job job : settings.getJobList()) {
      result.add(createDescriptor(job));
    }
    return result;
  }

  private static TaskDescriptor createDescriptor(CopyFilesSettings.Job job) {
    // Each descriptor is restricted to the job's source volume and carries settings holding only
    // that one job.
    return TaskDescriptor.newBuilder()
        .setTaskType(TaskType.COPY_FILES)
        .addRestrictToVolumesBytes(job.getSource().getPeldavik().getVolumeBytes())
        .setCopyFilesSettings(
            CopyFilesSettings.newBuilder().addJob(job).build()).build();
  }

}
