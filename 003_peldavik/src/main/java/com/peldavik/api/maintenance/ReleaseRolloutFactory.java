/*
 * Task factory that builds executions for release rollout tasks only. createTask wraps the stored
 * progress in a ProgressAdapter and puts it with the descriptor into one TaskContext. That same
 * context goes to both the ReleaseRolloutTask and the TaskExecution that runs it with the task
 * manager and executor.
 */
package com.peldavik.api.maintenance;

import com.google.protobuf.ByteString;
import com.peldavik.maintenance.TaskExecutor;
import com.peldavik.maintenance.TaskFactory;
import com.peldavik.maintenance.TaskManager;
import com.peldavik.maintenance.Task;
import com.peldavik.maintenance.TaskContext;
import com.peldavik.maintenance.TaskExecution;
import com.peldavik.maintenance.rollout.ProgressAdapter;
import com.peldavik.maintenance2.ReleaseRolloutTask;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskProgress;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class ReleaseRolloutFactory implements TaskFactory {
  /**
   * Unmodifiable, so callers cannot change the set that getTaskTypes returns.
   */
  private static final Set RELEASE_ROLLOUT_TYPES = Collections
      .unmodifiableSet(EnumSet.of(MAINTENANCEDATAMODEL$TaskType.RELEASE_ROLLOUT));

  public ReleaseRolloutFactory(TaskExecutor services) {
    this.services = services;
  }

  @Override
  public Set getTaskTypes() {
    return RELEASE_ROLLOUT_TYPES;
  }

  @Override
  public Task createTask(TaskManager taskManager,
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString taskParams,
      MAINTENANCEDATAMODEL$TaskProgress taskProgress) {
    switch (taskDescriptor.getTaskType()) {
    case RELEASE_ROLLOUT:
      TaskContext context = new TaskContext(taskDescriptor, new ProgressAdapter(taskProgress));
      return new TaskExecution(taskManager, context, new ReleaseRolloutTask(context), services);
    default:
      // Any other type must also be absent from getTaskTypes, which keeps the supported set and
      // this switch in step; the type is then rejected.
      assert !getTaskTypes().contains(taskDescriptor.getTaskType());
      throw new UnsupportedOperationException();
    }
  }

  private final TaskExecutor services;
}
