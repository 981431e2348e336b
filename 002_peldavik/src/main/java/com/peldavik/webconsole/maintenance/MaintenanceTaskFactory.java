package com.peldavik.webconsole.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.MaintenanceContext;
import com.peldavik.maintenance.TaskFactory;
import com.peldavik.maintenance.TaskSession;
import com.peldavik.maintenance.Task;
import com.peldavik.maintenance.TaskHandle;
import com.peldavik.maintenance.TaskRunner;
import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.maintenance.rollout.TaskProgressAdapter;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class MaintenanceTaskFactory implements TaskFactory {
  /**
   * Each type listed here needs a case in createTask.
   */
  private static final Set SUPPORTED_TASK_TYPES =
      Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));

  private final MaintenanceContext context;

  public MaintenanceTaskFactory(MaintenanceContext context) {
    this.context = context;
  }

  @Override
  public Set getSupportedTaskTypes() {
    return SUPPORTED_TASK_TYPES;
  }

  @Override
  public Task createTask(
      TaskSession taskSession,
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString config,
      MAINTENANCEDATAMODEL$TaskProgress taskProgress) {
    switch (taskDescriptor.getTaskType()) {
      case RELEASE_ROLLOUT:
        // The runner and the task get the same handle, so both share one descriptor and progress
        // adapter.
        TaskHandle handle =
            new TaskHandle(taskDescriptor, new TaskProgressAdapter(taskProgress));
        return new TaskRunner(
            taskSession, handle, new ReleaseRolloutTask(handle), context);
    }
    // Reaching here means the switch has no case for this type. The assert fails if
    // getSupportedTaskTypes still lists it, so adding a type to the set needs a matching case.
    assert !getSupportedTaskTypes().contains(taskDescriptor.getTaskType());
    throw new UnsupportedOperationException();
  }
}
