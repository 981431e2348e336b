/*
 * Builds maintenance tasks for the release-rollout type. getTaskTypes reports the one supported
 * type, and createTask wraps the descriptor and stored progress in a TaskContext, then returns a
 * TaskExecution that runs a ReleaseRolloutTask with the executor given at construction.
 */
package com.peldavik.webconsole.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskFactory;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.maintenance.Task;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.maintenance.rollout.ProgressAdapter;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class MaintenanceTaskFactory implements TaskFactory {
  /**
   * Unmodifiable, so callers of getTaskTypes cannot add a type that createTask has no case for.
   */
  private static final Set SUPPORTED_TASK_TYPES =
      Collections.unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));

  private final TaskExecutor context;

  public MaintenanceTaskFactory(TaskExecutor context) {
    this.context = context;
  }

  @Override
  public Set getTaskTypes() {
    return SUPPORTED_TASK_TYPES;
  }

  @Override
  public Task createTask(
      TaskManager taskManager,
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString config,
      MAINTENANCEDATAMODEL$TaskProgress taskProgress) {
    switch (taskDescriptor.getTaskType()) {
      case RELEASE_ROLLOUT:
        TaskContext handle =
            new TaskContext(taskDescriptor, new ProgressAdapter(taskProgress));
        // The same handle goes to both the task and its execution, so both see the progress built
        // from the given taskProgress.
        return new TaskExecution(
            taskManager, handle, new ReleaseRolloutTask(handle), context);
    }
    // Reaching here means the switch has no case for this type. The assert fails if
    // getTaskTypes still lists it, so adding a type to the set needs a matching case.
    assert !getTaskTypes().contains(taskDescriptor.getTaskType());
    // Any type without a case ends here, even when asserts are disabled.
    throw new UnsupportedOperationException();
  }
}
