/*
 * Runs one scheduling pass over all maintenance tasks and publishes the outcome to status readers
 * through volatile fields. updateSchedule first cancels, in a transaction of its own, tasks whose
 * device or volume no longer fits the task type. It then opens a snapshot transaction, completes
 * metatasks, filters tasks by maintenance window, counts active and pending tasks per type, and
 * sorts the remaining tasks by priority. Walking that order, each dispatched or queued task claims
 * its target; later tasks on a claimed target are preempted or rejected, and queued winners that
 * pass their preconditions are marked scheduled.
 */
package com.peldavik.registry.database.maintenance;

import static com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason.*;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType.*;

import com.google.protobuf.ByteString;
import com.peldavik.core.health.maintenance.HealthManagerValidator;
import com.peldavik.maintenance.healthmanager.window.MaintenanceWindowChecker;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.core.model.TaskEntity;
import com.peldavik.d.model.Volume;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.TimeSync;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.config.SystemConfigurationService;
import com.peldavik.statuspage.TaskScheduleView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

/** Schedules queued maintenance tasks and cancels tasks whose target became unavailable. */
public class TaskScheduler implements TaskScheduleView {

  /**
   * Encoded once here and attached by CancelMessageFunction to every cancel audit event.
   */
  static final String SCHEDULER_NAME = "TaskScheduler";
  static final ByteString SCHEDULER_NAME_BYTES = ByteString.copyFromUtf8(SCHEDULER_NAME);

  private final SystemConfigurationService systemConfig;
  private final HealthManagerValidator maintenanceWindows;
  /**
   * Per-type counters. Only types for which TaskGenerators.isSupported is false get entries, and
   * resetCounters sets them to zero, so incrementCount and decrementCount must only be called with
   * those types.
   */
  private final EnumMap<MAINTENANCEDATAMODEL$TaskType, Integer> activeCounts;
  private final EnumMap<MAINTENANCEDATAMODEL$TaskType, Integer> pendingCounts;
  private final EnumMap<MAINTENANCEDATAMODEL$TaskType, Integer> scheduledCounts;
  /**
   * Each pass builds fresh collections and assigns them here at its end, so a reader gets one
   * whole pass's result rather than a list still being filled.
   */
  private volatile Collection<MaintenanceTaskDescription> runnableTasks;
  private volatile Collection<MaintenanceTaskDescription> rejectedTaskDescriptions;
  private volatile Collection<MaintenanceTaskDescription> rescheduledTasks;
  private volatile long lastUpdateMs;

  public TaskScheduler(SystemConfigurationService systemConfig) {
    this.systemConfig = systemConfig;
    this.maintenanceWindows = new HealthManagerValidator();
    activeCounts = new EnumMap<>(MAINTENANCEDATAMODEL$TaskType.class);
    pendingCounts = new EnumMap<>(MAINTENANCEDATAMODEL$TaskType.class);
    scheduledCounts = new EnumMap<>(MAINTENANCEDATAMODEL$TaskType.class);
  }

  @Override
  public long getLastUpdateMs() {
    return lastUpdateMs;
  }

  @Override
  public Collection<MaintenanceTaskDescription> getRunnableTasks() {
    return runnableTasks;
  }

  @Override
  public Collection<MaintenanceTaskDescription> getRescheduledTasks() {
    return rescheduledTasks;
  }

  @Override
  public Collection<MaintenanceTaskDescription> getRejectedTaskDescriptions() {
    return rejectedTaskDescriptions;
  }

  /** Prepares meta tasks, fetches runnable tasks and canceled tasks. Counts active tasks. */
  void updateSchedule() {
    maintenanceWindows.validate(systemConfig.getHealthManagerConfig());
    // Counters start from zero each pass because the counts are rebuilt from the task table, not
    // carried over from the last pass.
    resetCounters();
    // Cancellation runs and commits in its own transaction before the scheduling snapshot below is
    // opened.
    cancelUnavailableTasks();
    ArrayList<MaintenanceTaskDescription> runnableTasks = new ArrayList<>();
    ArrayList<MaintenanceTaskDescription> rescheduledTasks = new ArrayList<>();
    Collection<MaintenanceTaskDescription> rejectedTasks = new ArrayList<>();
    // Holds the target ids claimed in this pass. The first task in priority order to add a target
    // wins it, and a false result from Set.add marks a later task on the same target.
    Set<Object> scheduledTargets = new HashSet<>();
    // Each type that TaskGenerators does not support gets an empty list, so startNextQueuedTask
    // can look up any such type without finding null.
    Map<MAINTENANCEDATAMODEL$TaskType, List<TaskEntity>> scheduledTasks =
        new EnumMap<>(MAINTENANCEDATAMODEL$TaskType.class);
    for (MAINTENANCEDATAMODEL$TaskType taskType : MAINTENANCEDATAMODEL$TaskType.values()) {
      if (!TaskGenerators.isSupported(taskType)) {
        scheduledTasks.put(taskType, new ArrayList<>());
      }
    }
    try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
      List<MaintenanceTask> submittedTasks = new ArrayList<>();
      for (TaskEntity taskEntity : tx.getTasks()) {
        if (! TaskGenerators.isSupported(taskEntity.getTaskType())) {
          // A queued task restricted to exactly one volume is canceled with the volume-deleting
          // message when that volume no longer resolves. It is then skipped, so it is neither
          // prepared nor counted. Tasks with zero or several volumes are not checked here.
          if (taskEntity.isQueued() && taskEntity.getRestrictToVolumesList().size() == 1) {
            Volume volume = tx.getVolume(taskEntity.getRestrictToVolumesList().get(0));
            if (volume == null) {
              cancelTaskWith(tx, taskEntity, VOLUME_DELETING_CANCELLER);
              continue;
            }
          }
        }
        // prepareTask returns a loaded task only for unsupported types that are dispatched or
        // queued and allowed by the maintenance window. Metatasks and blocked tasks come back null
        // but are still counted below from the snapshot entity.
        MaintenanceTask task = prepareTask(tx, taskEntity, rejectedTasks);
        if (task != null) {
          assert !TaskGenerators.isSupported(task.getTaskType());
          submittedTasks.add(task);
          // From here on, counting reads the loaded task's state instead of the snapshot entity's.
          taskEntity = task;
        }
        if (! TaskGenerators.isSupported(taskEntity.getTaskType())) {
          // Only unsupported types are counted. Started and scheduled tasks count as active, and
          // those among them that are already canceling or preempting are also counted as pending.
          if (taskEntity.isStarted() || taskEntity.isScheduled()) {
            incrementCount(activeCounts, taskEntity.getTaskType());
            if (taskEntity.isCanceling() || taskEntity.isPreempting()) {
              incrementCount(pendingCounts, taskEntity.getTaskType());
            }
          }
        }
      }
      // Reversing PRIORITY_ORDER puts the highest priority first and, within one priority, the
      // oldest submission first, so targets are claimed in that order.
      submittedTasks.sort(PRIORITY_ORDER.reversed());
      for (MaintenanceTask taskEntity : submittedTasks) {
        MAINTENANCEDATAMODEL$TaskType taskType = taskEntity.getTaskType();
        // A dispatched task that finds its target already claimed by an earlier task is preempted,
        // while one that claims the target stays as it is. For example, with a queued priority-5
        // task and a dispatched priority-3 task on one target, the queued task claims the target
        // first and the dispatched one is preempted with HAS_HIGHER_PRIORITY_TASK.
        if (taskEntity.isDispatched()) {
          if (!DUPLICATE_EXEMPT_TASKS.contains(taskType)
              && !scheduledTargets.add(taskEntity.getTargetId())) {
            final MaintenanceTask task =
                preemptTask(tx, taskEntity, HAS_HIGHER_PRIORITY_TASK, rejectedTasks);
            // If preemption left the task terminated or back in the queue, it leaves the active
            // count and the next listed task of its type is started. Otherwise the stop is still
            // under way, so the task is counted as pending.
            if (task.isTerminated() || task.isQueued()) {
              decrementCount(activeCounts, taskType);
              startNextQueuedTask(tx, taskType, rescheduledTasks, scheduledTasks);
            } else {
              incrementCount(pendingCounts, taskType);
            }
          }
          // Dispatched tasks skip the precondition check and the scheduling below.
          continue;
        }
        // prepareTask only returns dispatched or queued tasks, so every task that reaches this
        // point is queued.
        assert taskEntity.isQueued() : taskEntity;
        try {
          // A task that fails its preconditions is rejected before it claims a target, so a
          // lower-priority task on the same target can still be scheduled.
          PreconditionChecker.check(taskEntity, tx);
        } catch (ErrorResponseException exc) {
          taskEntity.setSchedulingReason(PRECONDITION_VIOLATION);
          rejectedTasks.add(describeTask(taskEntity));
          continue;
        }
        // Because || short-circuits, exempt types neither check nor claim the target; several of
        // them can run on one target, and they never block other tasks.
        if (DUPLICATE_EXEMPT_TASKS.contains(taskType)
            || scheduledTargets.add(taskEntity.getTargetId())) {
          tx.applyChange(taskEntity, taskEntity.markScheduled());
          incrementCount(scheduledCounts, taskType);
        } else {
          taskEntity.setSchedulingReason(HAS_HIGHER_PRIORITY_TASK);
          rejectedTasks.add(describeTask(taskEntity));
        }
      }
      // The scheduling marks, preemptions and cancellations made in this transaction are committed
      // together.
      tx.commit();
    }
    // Any task still left in a per-type list after the transaction is reported as rejected.
    for (List<TaskEntity> taskEntities : scheduledTasks.values()) {
      for (TaskEntity taskEntity : taskEntities) {
        rejectedTasks.add(describeTask(taskEntity));
      }
    }
    this.runnableTasks = runnableTasks;
    this.rescheduledTasks = rescheduledTasks;
    this.rejectedTaskDescriptions = rejectedTasks;
    this.lastUpdateMs = TimeSync.getMicros();
  }

  /**
   * Only unsupported types are reset, which matches the guard that limits counting to those types.
   */
  private void resetCounters() {
    for (MAINTENANCEDATAMODEL$TaskType taskType : MAINTENANCEDATAMODEL$TaskType.values()) {
      if (!TaskGenerators.isSupported(taskType)) {
        activeCounts.put(taskType, 0);
        pendingCounts.put(taskType, 0);
        scheduledCounts.put(taskType, 0);
      }
    }
  }

  /**
   * For types where isSupported is true, completes a queued metatask that has no subtasks or
   * whose subtasks have all ended, and returns null. For other types, returns the loaded task
   * only if it is dispatched or queued and either not owned by the health manager or inside its
   * maintenance window. Outside the window, a dispatched task is preempted and a queued one is
   * marked, and both return null.
   */
  private MaintenanceTask prepareTask(
      DatabaseTransaction tx,
      TaskEntity taskEntity,
      Collection<MaintenanceTaskDescription> rejectedTasks) {
    if (TaskGenerators.isSupported(taskEntity.getTaskType())) {
      final MaintenanceTask task = tx.loadTask(taskEntity);
      if (task.isQueued() && !task.hasSubTasks()) {
        task.completeMetatask();
      } else if (task.isQueued()) {
        // A metatask ends once all its sub-tasks have ended: failed if any of them failed.
        List<com.peldavik.d.model.MaintenanceTask> subTasks = tx.getSubTasks(task.getKey());
        int ended = 0;
        int failed = 0;
        for (com.peldavik.d.model.MaintenanceTask subTask : subTasks) {
          // Ended and failed sub-tasks are counted separately. For example, three sub-tasks that
          // have all ended, one of them FAILED, give ended 3 and failed 1, so the metatask is
          // marked failed with "1 of 3 sub-tasks failed".
          ended += task.isCompletedSubTask(subTask) ? 1 : 0;
          failed += subTask.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FAILED ? 1 : 0;
        }
        // Until every sub-task has ended, the metatask stays queued and unchanged. An empty
        // sub-task list gives 0 == 0, which finishes the metatask.
        if (ended == subTasks.size()) {
          // The metatask reports what its sub-tasks counted, summed.
          for (com.peldavik.d.model.MaintenanceTask subTask : subTasks) {
            task.addSubTaskCounts(subTask.getTaskProgress());
          }
          if (failed > 0) {
            task.markFailed(failed + " of " + subTasks.size() + " sub-tasks failed");
          } else {
            task.markFinished();
          }
        }
      }
      // Metatasks are never returned, so they never enter the scheduling order.
      return null;
    }
    GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig productConfig =
        systemConfig.getHealthManagerConfig();
    // Tasks not owned by the health manager skip the window check.
    if (!taskEntity.isHealthManagerOwned()
        || MaintenanceWindowChecker.isInMaintenanceWindow(taskEntity, productConfig)) {
      final MaintenanceTask task = tx.loadTask(taskEntity);
      // A task that loads as null, or that is in any other state, is left out of scheduling.
      return task != null && (task.isDispatched() || task.isQueued()) ? task : null;
    } else if (taskEntity.isDispatched()) {
      // A dispatched health-manager task outside its window is stopped. A queued one only gets the
      // reason recorded and is reported as rejected.
      preemptTask(tx, taskEntity, NOT_IN_MAINTENANCE_WINDOW, rejectedTasks);
    } else if (taskEntity.isQueued()) {
      final MaintenanceTask task = tx.loadTask(taskEntity);
      if (task.isQueued()) {
        task.setSchedulingReason(NOT_IN_MAINTENANCE_WINDOW);
      }
      rejectedTasks.add(describeTask(task));
    }
    return null;
  }

  private void startNextQueuedTask(
      DatabaseTransaction tx, MAINTENANCEDATAMODEL$TaskType taskType, Collection<MaintenanceTaskDescription> rescheduledTasks,
      Map<MAINTENANCEDATAMODEL$TaskType, List<TaskEntity>> tasks) {
    // This needs an entry for taskType in tasks, and updateSchedule creates entries only for
    // unsupported types; an empty list means there is nothing to start.
    if (tasks.get(taskType).isEmpty()) {
      // We found no scheduled tasks of this type.
      return;
    }
    // The head of the list is started first, and the cast requires the list to hold
    // MaintenanceTask instances.
    MaintenanceTask task = (MaintenanceTask) tasks.get(taskType).remove(0);
    tx.applyChange(task, task.markScheduled());
    rescheduledTasks.add(describeTask(task));
  }

  /**
   * Task types that never claim a target in updateSchedule, so several of them may run on the same
   * target.
   */
  static final Set<MAINTENANCEDATAMODEL$TaskType> DUPLICATE_EXEMPT_TASKS =
      Collections.unmodifiableSet(
          EnumSet.of(MAKE_DEVICE, COPY_FILES, ANALYZE_VOLUME));

  /**
   * Returns the loaded task in every case, and only a dispatched entity is changed. Types in
   * CANCEL_INSTEAD_OF_PREEMPT_TASKS are canceled with the settings-expired audit event and are not
   * added to the rejected list; all other types are preempted through preemptActiveTask.
   */
  private MaintenanceTask preemptTask(
      DatabaseTransaction tx,
      TaskEntity taskEntity,
      MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason reason,
      Collection<MaintenanceTaskDescription> rejectedTasks) {
    final MaintenanceTask task = tx.loadTask(taskEntity);
    // A task that is not dispatched is returned without any change.
    if (!taskEntity.isDispatched()) {
      return task;
    }
    if (CANCEL_INSTEAD_OF_PREEMPT_TASKS.contains(taskEntity.getTaskType())) {
      // The change is computed first, the audit event is added, and then the change is applied,
      // the same order cancelTaskWith uses.
      TaskStateChange change = task.cancelOrPreempt(reason, false);
      tx.addAuditEvent(SETTINGS_EXPIRED_CANCELLER.apply(task));
      tx.applyChange(task, change);
    } else {
      preemptActiveTask(tx, task, reason, rejectedTasks);
    }
    return task;
  }

  private void preemptActiveTask(
      DatabaseTransaction tx,
      MaintenanceTask task,
      MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason reason,
      Collection<MaintenanceTaskDescription> rejectedTasks) {
    assert task.isDispatched() : "Only active tasks can be preempted: " + task;
    // The preempted task is also added to this pass's rejected descriptions.
    tx.applyChange(task, task.cancelOrPreempt(reason, true));
    rejectedTasks.add(describeTask(task));
  }

  /**
   * Each branch first tests the snapshot device or volume, then reloads it through the transaction
   * and tests that copy again. If the condition no longer holds, the task is skipped; if the
   * reload returns null, the remaining tasks of that device or volume are skipped. Because the
   * chain is else-if, a task matches at most one branch and gets that branch's message.
   */
  private void cancelUnavailableTasks() {
    try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
      for (AbstractDevice deviceEntity : tx.getAllDevices()) {
        for (TaskEntity taskEntity : deviceEntity.getTasks()) {
          if (!deviceEntity.isContentOnline(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)
              && CATCH_UP_DATA_TASKS.contains(taskEntity.getTaskType())) {
            deviceEntity = tx.loadDevice(deviceEntity);
            if (deviceEntity == null) {
              // break only leaves this device's task loop, and the outer loop goes on to the next
              // device.
              break;
            }
            if (deviceEntity.isContentOnline(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, DATA_DEVICE_LOST_CANCELLER);
          } else if (!deviceEntity.isContentOnline(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE)
              && CATCH_UP_METADATA_TASKS.contains(taskEntity.getTaskType())) {
            deviceEntity = tx.loadDevice(deviceEntity);
            if (deviceEntity == null) {
              break;
            }
            if (deviceEntity.isContentOnline(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE)) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, METADATA_DEVICE_LOST_CANCELLER);
          } else if (!NOT_WRITABLE_DEVICE_STATUSES.contains(deviceEntity.getDeviceStatus())
              && INVALID_MODE_TASKS.contains(taskEntity.getTaskType())) {
            // Regenerate and drain tasks are canceled when the device is in none of the
            // NOT_WRITABLE_DEVICE_STATUSES, for example a DRAIN_DATA_DEVICE task on an ONLINE
            // device.
            deviceEntity = tx.loadDevice(deviceEntity);
            if (deviceEntity == null) {
              break;
            }
            if (NOT_WRITABLE_DEVICE_STATUSES.contains(deviceEntity.getDeviceStatus())) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, INVALID_MODE_CANCELLER);
          } else if (UNAVAILABLE_DEVICE_STATUSES.contains(deviceEntity.getDeviceStatus())
              && DEVICE_INACCESSIBLE_TASKS.contains(taskEntity.getTaskType())) {
            // Branch order decides the message. A REBALANCE_DATA_DEVICE task on an OFFLINE device
            // matches here first and gets DEVICE_INACCESSIBLE_CANCELLER, while on a DRAIN device
            // it falls through to the ONLINE-mode branch below.
            deviceEntity = tx.loadDevice(deviceEntity);
            if (deviceEntity == null) {
              break;
            }
            if (!UNAVAILABLE_DEVICE_STATUSES.contains(deviceEntity.getDeviceStatus())) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, DEVICE_INACCESSIBLE_CANCELLER);
          } else if (deviceEntity.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.OFFLINE
              && FSTRIM_TASKS.contains(taskEntity.getTaskType())) {
            // FSTRIM tasks are canceled whenever the device is in any mode other than OFFLINE.
            deviceEntity = tx.loadDevice(deviceEntity);
            if (deviceEntity == null) {
              break;
            }
            if (deviceEntity.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.OFFLINE) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, OFFLINE_MODE_CANCELLER);
          } else if (deviceEntity.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE
              && ONLINE_MODE_TASKS.contains(taskEntity.getTaskType())) {
            deviceEntity = tx.loadDevice(deviceEntity);
            if (deviceEntity == null) {
              break;
            }
            if (deviceEntity.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, ONLINE_MODE_CANCELLER);
          }
        }
      }
      // Volume rules work in opposite directions: non-erase tasks are canceled while their volume
      // is deleting, and erase tasks are canceled once the volume is no longer deleting.
      for (Volume volumeEntity : tx.getVolumes()) {
        for (TaskEntity taskEntity : volumeEntity.getTasks()) {
          if (volumeEntity.isDeleting()
              && NON_ERASE_TASKS.contains(taskEntity.getTaskType())) {
            volumeEntity = tx.loadVolume(volumeEntity);
            if (volumeEntity == null) {
              break;
            }
            if (!volumeEntity.isDeleting()) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, VOLUME_DELETING_CANCELLER);
          } else if (!volumeEntity.isDeleting()
              && VOLUME_ERASE_TASKS.contains(taskEntity.getTaskType())) {
            volumeEntity = tx.loadVolume(volumeEntity);
            if (volumeEntity == null) {
              break;
            }
            if (volumeEntity.isDeleting()) {
              continue;
            }
            cancelTaskWith(tx, taskEntity, VOLUME_NOT_DELETED_CANCELLER);
          }
        }
      }
      tx.commit();
    }
  }

  /**
   * Loads the task through the transaction and leaves a null or non-cancelable task alone.
   * Otherwise the task is canceled with PRECONDITION_VIOLATION whatever the canceller, which only
   * supplies the audit message.
   */
  private void cancelTaskWith(
      DatabaseTransaction tx, TaskEntity taskEntity, Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> canceller) {
    assert !taskEntity.isDetached() : "Root tasks are not supported here: " + taskEntity;
    MaintenanceTask task = tx.loadTask(taskEntity);
    if (task == null || !task.isCancelable()) {
      return;
    }
    TaskStateChange change = task.cancelOrPreempt(PRECONDITION_VIOLATION, false);
    tx.addAuditEvent(canceller.apply(task));
    tx.applyChange(task, change);
  }

  /**
   * A shared comparator; updateSchedule uses it reversed.
   */
  static final Comparator<TaskEntity> PRIORITY_ORDER =
      new TaskPriorityComparator();

  /**
   * This must stay declared above DEVICE_INACCESSIBLE_MESSAGE, because static fields initialize in
   * source order and that message embeds this set's string form.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> UNAVAILABLE_DEVICE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED,
              DIRDATAMODEL$StorageDevice$Status.OFFLINE,
              DIRDATAMODEL$StorageDevice$Status.REGENERATE));

  /**
   * For the same reason, this must precede INVALID_MODE_MESSAGE.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> NOT_WRITABLE_DEVICE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED,
              DIRDATAMODEL$StorageDevice$Status.DRAIN,
              DIRDATAMODEL$StorageDevice$Status.REGENERATE));

  private static final Set<MAINTENANCEDATAMODEL$TaskType> CATCH_UP_DATA_TASKS =
      Collections.unmodifiableSet(EnumSet.of(CATCH_UP_DATA_DEVICE));

  private static final ByteString DATA_DEVICE_LOST_MESSAGE =
      ByteString.copyFromUtf8("Target data device became unavailable.");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> DATA_DEVICE_LOST_CANCELLER =
      createCanceller(DATA_DEVICE_LOST_MESSAGE);

  private static final Set<MAINTENANCEDATAMODEL$TaskType> CATCH_UP_METADATA_TASKS =
      Collections.unmodifiableSet(EnumSet.of(CATCH_UP_METADATA_DEVICE));

  private static final ByteString METADATA_DEVICE_LOST_MESSAGE =
      ByteString.copyFromUtf8("Target metadata device became unavailable.");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> METADATA_DEVICE_LOST_CANCELLER =
      createCanceller(METADATA_DEVICE_LOST_MESSAGE);

  private static final Set<MAINTENANCEDATAMODEL$TaskType> DEVICE_INACCESSIBLE_TASKS =
      Collections.unmodifiableSet(
          EnumSet.of(
              REBALANCE_DATA_DEVICE,
              CLEANUP_DATA_DEVICE,
              CLEANUP_METADATA_DEVICE,
              CLEANUP_REGISTRY_DEVICE));

  private static final ByteString DEVICE_INACCESSIBLE_MESSAGE =
      ByteString.copyFromUtf8(
          "Target device inaccessible (service unavailable or mode "
              + UNAVAILABLE_DEVICE_STATUSES
              + ").");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> DEVICE_INACCESSIBLE_CANCELLER =
      createCanceller(DEVICE_INACCESSIBLE_MESSAGE);

  private static final Set<MAINTENANCEDATAMODEL$TaskType> INVALID_MODE_TASKS =
      Collections.unmodifiableSet(
          EnumSet.of(
              REGENERATE_DATA_DEVICE,
              REGENERATE_METADATA_DEVICE,
              REGENERATE_REGISTRY_DEVICE,
              DRAIN_DATA_DEVICE,
              DRAIN_METADATA_DEVICE,
              DRAIN_REGISTRY_DEVICE));

  private static final ByteString INVALID_MODE_MESSAGE =
      ByteString.copyFromUtf8(
          "Target device not in valid mode " + NOT_WRITABLE_DEVICE_STATUSES + ".");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> INVALID_MODE_CANCELLER =
      createCanceller(INVALID_MODE_MESSAGE);

  private static final Set<MAINTENANCEDATAMODEL$TaskType> FSTRIM_TASKS =
      Collections.unmodifiableSet(EnumSet.of(FSTRIM_DEVICE));

  private static final ByteString OFFLINE_MODE_MESSAGE =
      ByteString.copyFromUtf8("Target device not in mode OFFLINE.");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> OFFLINE_MODE_CANCELLER =
      createCanceller(OFFLINE_MODE_MESSAGE);

  private static final Set<MAINTENANCEDATAMODEL$TaskType> ONLINE_MODE_TASKS =
      Collections.unmodifiableSet(EnumSet.of(REBALANCE_DATA_DEVICE));

  private static final ByteString ONLINE_MODE_MESSAGE =
      ByteString.copyFromUtf8("Target device not in mode ONLINE.");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> ONLINE_MODE_CANCELLER =
      createCanceller(ONLINE_MODE_MESSAGE);

  private static final Set<MAINTENANCEDATAMODEL$TaskType> VOLUME_ERASE_TASKS =
      Collections.unmodifiableSet(
          EnumSet.of(
              ERASE_VOLUMES,
              ERASE_VOLUME));

  private static final ByteString VOLUME_NOT_DELETED_MESSAGE =
      ByteString.copyFromUtf8("Target volume is not going to be deleted anymore.");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> VOLUME_NOT_DELETED_CANCELLER =
      createCanceller(VOLUME_NOT_DELETED_MESSAGE);

  /**
   * Every task type except the two erase types.
   */
  private static final Set<MAINTENANCEDATAMODEL$TaskType> NON_ERASE_TASKS =
      Collections.unmodifiableSet(
          EnumSet.complementOf(
              EnumSet.of(ERASE_VOLUMES,
                  ERASE_VOLUME)));

  private static final ByteString VOLUME_DELETING_MESSAGE =
      ByteString.copyFromUtf8("Target volume is being deleted.");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> VOLUME_DELETING_CANCELLER =
      createCanceller(VOLUME_DELETING_MESSAGE);

  /**
   * Types that preemptTask cancels with the settings-expired event instead of preempting.
   */
  private static final Set<MAINTENANCEDATAMODEL$TaskType> CANCEL_INSTEAD_OF_PREEMPT_TASKS =
      Collections.unmodifiableSet(
          EnumSet.of(
              REBALANCE_DATA_DEVICE));

  private static final ByteString SETTINGS_EXPIRED_MESSAGE =
      ByteString.copyFromUtf8("Task settings expired.");

  private static final Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> SETTINGS_EXPIRED_CANCELLER =
      createCanceller(SETTINGS_EXPIRED_MESSAGE);

  /**
   * Each call makes a new CancelMessageFunction; the cancellers above are built once, at class
   * initialization, and then reused.
   */
  private static Function<MaintenanceTask, DIRDATAMODEL$AuditEvent> createCanceller(ByteString cancelMessage) {
    return new CancelMessageFunction(cancelMessage);
  }

  private static void incrementCount(
      EnumMap<MAINTENANCEDATAMODEL$TaskType, Integer> counts, MAINTENANCEDATAMODEL$TaskType type) {
    // The type must already have an entry, or unboxing null throws NullPointerException.
    counts.put(type, counts.get(type) + 1);
  }

  private static void decrementCount(
      EnumMap<MAINTENANCEDATAMODEL$TaskType, Integer> counts, MAINTENANCEDATAMODEL$TaskType type) {
    counts.put(type, counts.get(type) - 1);
  }

  /**
   * For example, key K, type ERASE_VOLUME, priority 3, target T and state S give "id:K
   * ERASE_VOLUME p:3 target:T >> S"; with a reason R, " - 'R'" is appended.
   */
  private static final String TASK_LOG_FORMAT = "id:%s %s p:%d target:%s >> %s";
  private static final String TASK_LOG_FORMAT_WITH_REASON = TASK_LOG_FORMAT + " - '%s'";

  /**
   * The reason suffix is added only when the latest scheduling reason is non-null.
   */
  private static MaintenanceTaskDescription describeTask(TaskEntity taskEntity) {
    if (taskEntity.getLatestSchedulingReason() == null) {
      return new MaintenanceTaskDescription(String.format(
          TASK_LOG_FORMAT,
          taskEntity.getKey(),
          taskEntity.getTaskType().name(),
          taskEntity.getTaskPriority(),
          taskEntity.getTargetId(),
          taskEntity.getTaskState().name()));
    } else {
      return new MaintenanceTaskDescription(String.format(
          TASK_LOG_FORMAT_WITH_REASON,
          taskEntity.getKey(),
          taskEntity.getTaskType().name(),
          taskEntity.getTaskPriority(),
          taskEntity.getTargetId(),
          taskEntity.getTaskState().name(),
          taskEntity.getLatestSchedulingReason()));
    }
  }

  private static boolean withinLimit(int activeTasks, int startingTasks, int maxTasks) {
    return maxTasks <= 0 || startingTasks == 0 || activeTasks + startingTasks <= maxTasks;
  }
}
