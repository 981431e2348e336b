/*
 * Changes maintenance tasks and device statuses on a user's request. Each public step runs in one
 * database transaction from SystemStateProvider.getSnapshot() and commits at its end, with an
 * audit event logged for each change. Task operations act on a task family: the top-level id from
 * truncateToTopLevel plus the sub-task ids the TaskStore returns for it. Creating a drain or
 * regenerate task first moves its devices to DRAIN or REGENERATE, and canceling such a root may
 * put them back to ONLINE. Status changes made here go through setDeviceStatus, which applies the
 * new status and may add a CHECK_FILES_IN_VOLUMES or CLEANUP task in the same transaction.
 */
package com.peldavik.maintenance;

import static com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE;
import static com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED;
import static com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status.DRAIN;
import static com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status.ONLINE;
import static com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status.REGENERATE;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$SchedulingReason.USER_ACTION;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType.CHECK_FILES_IN_VOLUMES;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType.CLEANUP;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType.DRAIN_DEVICE;
import static com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE;

import com.google.protobuf.ByteString;
import com.peldavik.d.model.DatabaseTransaction;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.SystemStateProvider;
import com.peldavik.d.model.Volume;
import com.peldavik.healthmanager.DeviceStatusChanger;
import com.peldavik.maintenance.healthmanager.HealthManager;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.maintenance.tasks.TaskTypeGroups;
import com.peldavik.proto.DIRDATAMODEL$AuditEvent$SubjectType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$MountState;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$OwnerType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.registry.database.maintenance.MaintenanceTask;
import com.peldavik.registry.database.maintenance.ManagedTask;
import com.peldavik.registry.database.maintenance.TaskStore;
import com.peldavik.rpc.RpcChecks;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

public class DeviceModeSwitch {

  /**
   * Statuses from which drainDevices may set DRAIN, provided the device is also mounted and
   * complete. DRAIN itself never reaches that test, because drainDevices skips DRAIN and
   * DECOMMISSIONED devices first.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> DRAINABLE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.ONLINE,
              DIRDATAMODEL$StorageDevice$Status.OFFLINE,
              DIRDATAMODEL$StorageDevice$Status.DRAIN,
              DIRDATAMODEL$StorageDevice$Status.REGENERATE));

  /**
   * Used by startFileCheckOnStatusChange: a file check is considered when a device leaves one of
   * these statuses for any status but REGENERATE, or when it becomes DECOMMISSIONED.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> UNAVAILABLE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.REGENERATE,
              DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED));

  /**
   * Used by startCleanupOnStatusChange: a cleanup is considered only when a device returns to
   * ONLINE from one of these statuses.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> INACTIVE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.DRAIN,
              DIRDATAMODEL$StorageDevice$Status.REGENERATE,
              DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED));

  /**
   * Task types of the drain and regenerate groups, filled once by the static block below.
   * resetDeviceToOnline passes them to hasOtherTask.
   */
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> DEVICE_TASK_TYPES =
      EnumSet.noneOf(MAINTENANCEDATAMODEL$TaskType.class);

  static {
    // Static initializers run in textual order, so this block has to stay below the declaration of
    // DEVICE_TASK_TYPES.
    DEVICE_TASK_TYPES.addAll(TaskTypeGroups.getTaskTypes(DRAIN_DEVICE));
    DEVICE_TASK_TYPES.addAll(TaskTypeGroups.getTaskTypes(REGENERATE_DEVICE));
  }

  /**
   * Audit reason for cancelTask when the caller passes an empty reason; the user name is appended.
   */
  private static final ByteString CANCEL_REASON_PREFIX =
      ByteString.copyFromUtf8("Canceled manually from the console by user ");
  /**
   * Audit reason for deleteTask when the caller passes an empty reason; the user name is appended.
   */
  private static final ByteString DELETE_REASON_PREFIX =
      ByteString.copyFromUtf8("Removed task manually via API by user ");

  /**
   * Used here only to look up sub-task ids. Task rows themselves are read and changed through the
   * transaction.
   */
  private final TaskStore database;

  public DeviceModeSwitch(TaskStore database) {
    this.database = database;
  }

  /** The root task of the id and all its sub-tasks, as stored. */
  private SortedSet<TaskId> getTaskFamily(TaskId taskId) {
    // The root is added even when it is not stored, so for a root id the callers' contains check
    // always passes and only their null row check catches a missing root. For a sub-task id,
    // contains is true only when the store lists it as a sub-task of its root.
    TaskId root = taskId.truncateToTopLevel();
    SortedSet<TaskId> family = new TreeSet<>(database.getSubTaskIds(root));
    family.add(root);
    return family;
  }

  /**
   * Device status changes, task creation and audit events share one transaction and are committed
   * together.
   */
  TaskId createTask(
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString userName,
      ByteString reason) {
    try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
      // Only DRAIN_DEVICE and REGENERATE_DEVICE change device statuses before the task is created;
      // other types go straight to creation.
      switch (taskDescriptor.getTaskType()) {
        case DRAIN_DEVICE:
          drainDevices(taskDescriptor, userName, reason, tx);
          break;
        case REGENERATE_DEVICE:
          regenerateDevices(taskDescriptor, userName, reason, tx);
          break;
        default:
          // do nothing
      }
      // The new task is built from a copy of the descriptor and is owned by the user.
      final TaskId taskId =
          tx.createTask(
              taskDescriptor.toBuilder(),
              MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);

      // One message serves all start events: one for the task, then one per restricted volume and
      // one per restricted device. For a drain of devices 3 and 5 that is three events, plus the
      // status change events drainDevices logged.
      final String msg = "Start " + taskDescriptor.getTaskType() + " (" + taskId + ")";
      tx.logAuditEvent(userName, msg, DIRDATAMODEL$AuditEvent$SubjectType.TASK, String.valueOf(taskId), reason);
      for (String volume : taskDescriptor.getRestrictToVolumesList()) {
        tx.logAuditEvent(userName, msg, DIRDATAMODEL$AuditEvent$SubjectType.VOLUME, volume, reason);
      }
      for (Long device : taskDescriptor.getRestrictToDevicesList()) {
        tx.logAuditEvent(userName, msg, DIRDATAMODEL$AuditEvent$SubjectType.DEVICE, Long.toString(device), reason);
      }
      tx.commit();
      return taskId;
    }
  }

  /**
   * The family is read outside the transaction, directly from the TaskStore.
   */
  void cancelTask(
      TaskId taskId, ByteString userName, ByteString reason, final boolean forced) {
    final Collection<TaskId> taskFamily = getTaskFamily(taskId);
    RpcChecks.checkArgument(taskFamily.contains(taskId), "Task %s does not exist.", taskId);
    try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
      final ManagedTask row = tx.getTask(taskId);
      RpcChecks.checkArgument(row != null, "Task %s does not exist.", taskId);
      // Forced cancellation is only accepted for root tasks.
      RpcChecks.checkArgument(
          taskId.isSingleComponent() || !forced,
          "%s is not a root task. Only root tasks may be stopped forcefully.",
          row);

      // An empty reason is replaced by CANCEL_REASON_PREFIX followed by the user name.
      tx.logAuditEvent(
          userName,
          "Canceled task",
          DIRDATAMODEL$AuditEvent$SubjectType.TASK,
          taskId.toString(),
          reason.isEmpty() ? CANCEL_REASON_PREFIX.concat(userName) : reason);

      // The canceled task becomes user-owned whether it is a root or a sub-task.
      row.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
      if (taskId.isSingleComponent()) {
        // Sub-task ids in the family that have no stored row are skipped.
        for (TaskId subTaskId : taskFamily) {
          if (subTaskId.equals(taskId)) {
            continue;
          }
          final ManagedTask subTaskRow = tx.getTask(subTaskId);
          if (subTaskRow == null) {
            continue;
          }
          subTaskRow.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
          // Forced: the sub-task is canceled at once, even while a service runs it. Otherwise
          // running sub-tasks are asked to cancel and end in CANCELED when the service stops.
          tx.applyChange(subTaskRow,
              forced
                  ? subTaskRow.markCanceled(USER_ACTION)
                  : subTaskRow.cancelOrPreempt(USER_ACTION, false));
        }

        // A lone root and a forced cancel end the root at once; a root with sub-tasks follows
        // them.
        tx.applyChange(row,
            forced || taskFamily.size() == 1
                ? row.markCanceled(USER_ACTION)
                : row.cancelOrPreempt(USER_ACTION, false));

        // After a drain or regenerate root is canceled, each listed device is put back to ONLINE
        // where resetDeviceToOnline allows it. A device audit event is logged only when its status
        // actually changed.
        if (row.getTaskType() == DRAIN_DEVICE || row.getTaskType() == REGENERATE_DEVICE) {
          final DIRDATAMODEL$StorageDevice$Status taskStatus =
              row.getTaskType() == DRAIN_DEVICE ? DRAIN : REGENERATE;
          final ByteString deviceReason =
              ByteString.copyFromUtf8(
                      "Reset to ONLINE due to canceling " + taskStatus + " task "
                          + taskId
                          + " by user ")
                  .concat(userName);
          // Unknown device ids are skipped here, whereas drainDevices and regenerateDevices reject
          // them.
          for (long deviceId : row.getRestrictToDevicesList()) {
            final DeviceEditor device = tx.findDevice(deviceId);
            if (device == null) {
              continue;
            }
            if (resetDeviceToOnline(tx, device, taskStatus, taskId, userName)) {
              tx.logAuditEvent(
                  userName,
                  "Changed device status to " + ONLINE,
                  DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                  Long.toString(deviceId),
                  deviceReason);
            }
          }
        }
      } else {
        // The check above turns forced cancels of non-root ids away, so forced is false on this
        // path.
        assert !forced;
        // A sub-task is canceled on its own; its family becomes user-owned.
        tx.applyChange(row, row.cancelOrPreempt(USER_ACTION, false));
        // Every other stored member, the root included, becomes user-owned. No state change is
        // passed for these members.
        for (TaskId memberId : taskFamily) {
          final ManagedTask member = memberId.equals(taskId) ? null : tx.getTask(memberId);
          if (member != null) {
            member.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
            tx.applyChange(member, null);
          }
        }
      }
      tx.commit();
    }
  }

  /**
   * Only tasks that ended canceled or failed pass the check below; FINISHED tasks are refused.
   */
  void resumeTask(
      TaskId taskId, ByteString userName, ByteString reason) {
    try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {

      // Unlike cancelTask, the family is read here after the transaction has been opened.
      final Collection<TaskId> taskFamily = getTaskFamily(taskId);
      RpcChecks.checkArgument(taskFamily.contains(taskId), "Task %s does not exist.", taskId);
      final ManagedTask row = tx.getTask(taskId);
      RpcChecks.checkArgument(row != null, "Task %s does not exist.", taskId);
      RpcChecks.checkArgument(
          row.isTerminated()
              && row.getTaskState() != MAINTENANCEDATAMODEL$TaskState$State.FINISHED,
          "Only canceled or failed tasks may be resumed.");

      tx.logAuditEvent(
          userName,
          "Resumed task",
          DIRDATAMODEL$AuditEvent$SubjectType.TASK,
          taskId.toString(),
          reason);

      // Resuming requeues a task with its progress and cursor (unlike retry). A root resumes its
      // canceled and failed sub-tasks; a sub-task requeues its ended root so the family runs again.
      for (TaskId memberId : taskFamily) {
        // The row already read for the task itself is reused instead of being fetched again.
        final ManagedTask member = memberId.equals(taskId) ? row : tx.getTask(memberId);
        if (member == null) {
          continue;
        }
        member.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
        // The task itself is always requeued. A root requeues each member that isResumable. A
        // sub-task requeues only the root, and only if the root is terminated, which includes
        // FINISHED. For example, resuming a failed sub-task of a failed root requeues both, while
        // its finished siblings are not requeued.
        boolean requeue = memberId.equals(taskId)
            || (taskId.isSingleComponent() ? isResumable(member) : memberId.isSingleComponent()
                && member.isTerminated());
        tx.applyChange(member, requeue ? member.preempt() : null);
      }
      tx.commit();
    }
  }

  /**
   * The same test that resumeTask applies to the task it is asked to resume: terminated but not
   * FINISHED.
   */
  private static boolean isResumable(ManagedTask task) {
    return task.isTerminated() && task.getTaskState() != MAINTENANCEDATAMODEL$TaskState$State.FINISHED;
  }

  /**
   * Unlike resumeTask, this accepts any terminated task, FINISHED included. It also skips the
   * family membership check.
   */
  void retryTask(
      TaskId taskId, ByteString userName, ByteString reason) {
    try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {

      final ManagedTask row = tx.getTask(taskId);
      RpcChecks.checkArgument(row != null, "Task %s does not exist.", taskId);
      RpcChecks.checkArgument(row.isTerminated(), "Only terminated tasks may be retried.");

      tx.logAuditEvent(
          userName,
          "Retried task",
          DIRDATAMODEL$AuditEvent$SubjectType.TASK,
          taskId.toString(),
          reason);
      // Retrying a root deletes all its stored sub-tasks and retries the root itself.
      if (taskId.isSingleComponent()) {
        // Sub-tasks are removed rather than resumed: the root starts over and splits anew.
        for (TaskId subTaskId : database.getSubTaskIds(taskId)) {
          final ManagedTask subTaskRow = tx.getTask(subTaskId);
          if (subTaskRow != null) {
            tx.delete(subTaskRow);
          }
        }
        tx.applyChange(row, row.retry());
        row.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
      } else {
        // Retrying a sub-task retries only that sub-task. Each stored family member becomes
        // user-owned.
        tx.applyChange(row, row.retry());
        for (TaskId memberId : getTaskFamily(taskId)) {
          if (memberId.equals(taskId)) {
            continue;
          }
          final ManagedTask member = tx.getTask(memberId);
          if (member == null) {
            continue;
          }
          member.setOwnerType(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
          // An ended root is requeued so that it waits for the retried sub-task again.
          tx.applyChange(member,
              memberId.isSingleComponent() && member.isTerminated() ? member.preempt() : null);
        }
        // After retry the sub-task must no longer count as terminated.
        assert !row.isTerminated();
      }

      tx.commit();
    }
  }

  /**
   * Deletes only this row; its sub-tasks are left as they are.
   */
  void deleteTask(
      TaskId taskId, ByteString userName, ByteString reason) {
    try (DatabaseTransaction tx = SystemStateProvider.getSnapshot()) {
      final ManagedTask row = tx.getTask(taskId);
      // An unknown id returns quietly, without an audit event.
      if (row == null) {
        return;
      }
      tx.delete(row);

      // An empty reason is replaced by DELETE_REASON_PREFIX followed by the user name.
      final String msg = "Deleted task";
      tx.logAuditEvent(
          userName,
          msg,
          DIRDATAMODEL$AuditEvent$SubjectType.TASK,
          String.valueOf(taskId),
          reason.isEmpty() ? DELETE_REASON_PREFIX.concat(userName) : reason);
      tx.commit();
    }
  }

  /**
   * The status is recorded as set by the user. The returned flag tells callers whether to log an
   * audit event.
   */
  public static boolean setDeviceStatusByUser(
      DatabaseTransaction tx,
      DeviceEditor device,
      DIRDATAMODEL$StorageDevice$Status status,
      ByteString userName) {
    return setDeviceStatus(
        tx, device, status, DIRDATAMODEL$StorageDevice$OwnerType.USER, userName);
  }

  /**
   * The status is recorded as set by the health manager, whose name is then used as the audit user
   * of any follow-up tasks.
   */
  public static boolean setDeviceStatusByHealthManager(
      DatabaseTransaction tx,
      DeviceEditor device,
      DIRDATAMODEL$StorageDevice$Status status) {
    return setDeviceStatus(
        tx,
        device,
        status,
        DIRDATAMODEL$StorageDevice$OwnerType.HEALTH_MANAGER,
        HealthManager.healthManagerName);
  }

  /**
   * Follow-up work needs both a reported change and a different status value. The returned flag is
   * the reported change alone.
   */
  private static boolean setDeviceStatus(
      DatabaseTransaction tx,
      DeviceEditor device,
      DIRDATAMODEL$StorageDevice$Status status,
      DIRDATAMODEL$StorageDevice$OwnerType owner,
      ByteString userName) {
    final DIRDATAMODEL$StorageDevice$Status oldStatus = device.getDeviceStatus();
    final boolean changed = device.setDeviceStatus(status, owner);
    if (changed && oldStatus != status) {
      // The new status is applied before the follow-up tasks are created, all within the caller's
      // transaction.
      DeviceStatusChanger.applyStatus(tx, status, Collections.singleton(device));
      startFileCheckOnStatusChange(tx, device, oldStatus, status, owner, userName);
      startCleanupOnStatusChange(tx, device, oldStatus, status, owner, userName);
    }
    return changed;
  }

  /**
   * Proceeds when a device leaves REGENERATE or DECOMMISSIONED for another status but REGENERATE,
   * or when it becomes DECOMMISSIONED. REGENERATE to ONLINE and ONLINE to DECOMMISSIONED qualify;
   * DECOMMISSIONED to REGENERATE and ONLINE to DRAIN do not.
   */
  private static void startFileCheckOnStatusChange(
      DatabaseTransaction tx,
      DeviceEditor device,
      DIRDATAMODEL$StorageDevice$Status oldStatus,
      DIRDATAMODEL$StorageDevice$Status newStatus,
      DIRDATAMODEL$StorageDevice$OwnerType userOwned,
      ByteString userName) {
    assert oldStatus != newStatus;

    if (UNAVAILABLE_STATUSES.contains(oldStatus) && newStatus == REGENERATE) {
      return;
    }
    if (!UNAVAILABLE_STATUSES.contains(oldStatus)
        && newStatus != DECOMMISSIONED) {
      return;
    }
    // Also needs a data device with a nonzero error count.
    if (!device.hasContent(DATA_DEVICE)
        || device.getErrorCount() == 0) {
      return;
    }

    // Volumes named by any CHECK_FILES_IN_VOLUMES task are gathered, terminated tasks included,
    // unlike the cleanup check below.
    final Set<Object> alreadyRestrictedVolumes = new HashSet<>();
    for (MaintenanceTask task : tx.getTasks()) {
      if (task.getTaskType() != CHECK_FILES_IN_VOLUMES) {
        continue;
      }
      alreadyRestrictedVolumes.addAll(task.getRestrictToVolumesList().asByteStringList());
    }

    final MAINTENANCEDATAMODEL$TaskDescriptor$Builder builder =
        MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
            .setTaskType(CHECK_FILES_IN_VOLUMES)
            .setTaskPriority(ScheduledTask.CHECK_FILES_PRIORITY.get());
    // The files with errors may belong to any volume, so every live volume is checked, not only
    // volumes with replicas on this device. Volumes already named by any existing
    // CHECK_FILES_IN_VOLUMES task are left out to avoid duplicate checks.
    for (Volume volume : tx.getVolumes()) {
      if (volume.isDeleted()
          || alreadyRestrictedVolumes.contains(volume.getUuidBytes())) {
        continue;
      }
      builder.addRestrictToVolumesBytes(volume.getUuidBytes());
    }
    // If every live volume is deleted or already covered, no task is created and nothing is
    // logged.
    if (builder.getRestrictToVolumesList().isEmpty()) {
      return;
    }
    // The task owner follows the device owner, so a health manager change creates a health manager
    // task.
    final TaskId taskId =
        tx.createTask(builder, toTaskOwnerType(userOwned));
    final String msg = "Start " + CHECK_FILES_IN_VOLUMES + " (" + taskId + ")";
    final String reason =
        String.format(
            "Mode of device %d changed from %s to %s",
            device.getDeviceId(), oldStatus, newStatus);
    tx.logAuditEvent(
        userName,
        msg,
        DIRDATAMODEL$AuditEvent$SubjectType.TASK,
        String.valueOf(taskId),
        ByteString.copyFromUtf8(reason));
  }

  /**
   * Runs only when a data device returns to ONLINE from DRAIN, REGENERATE or DECOMMISSIONED. DRAIN
   * to ONLINE qualifies; OFFLINE to ONLINE does not.
   */
  private static void startCleanupOnStatusChange(
      DatabaseTransaction tx,
      DeviceEditor device,
      DIRDATAMODEL$StorageDevice$Status oldStatus,
      DIRDATAMODEL$StorageDevice$Status newStatus,
      DIRDATAMODEL$StorageDevice$OwnerType userOwned,
      ByteString userName) {
    assert oldStatus != newStatus;

    if (!INACTIVE_STATUSES.contains(oldStatus)
        || newStatus != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
      return;
    }
    if (!device.hasContent(DATA_DEVICE)) {
      return;
    }

    final Set<Object> alreadyRestrictedDevices = new HashSet<>();
    for (MaintenanceTask task : tx.getTasks()) {
      // Only CLEANUP tasks that have not terminated count here; a finished cleanup does not stop a
      // new one.
      if (task.getTaskType() != CLEANUP || task.isTerminated()) {
        continue;
      }
      alreadyRestrictedDevices.addAll(task.getRestrictToDevicesList());
    }
    // A cleanup of this device that is already queued or running covers the change.
    if (alreadyRestrictedDevices.contains(device.getDeviceId())) {
      return;
    }

    final MAINTENANCEDATAMODEL$TaskDescriptor$Builder descriptor =
        MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
            .setTaskType(CLEANUP)
            .setTaskPriority(ScheduledTask.CLEANUP_PRIORITY.get())
            .addRestrictToDevices(device.getDeviceId());
    final TaskId taskId =
        tx.createTask(descriptor, toTaskOwnerType(userOwned));
    final String msg = "Start " + CLEANUP + " (" + taskId + ")";
    final String reason =
        String.format(
            "Mode of device %d changed from %s to %s",
            device.getDeviceId(), oldStatus, newStatus);

    tx.logAuditEvent(
        userName,
        msg,
        DIRDATAMODEL$AuditEvent$SubjectType.TASK,
        String.valueOf(taskId),
        ByteString.copyFromUtf8(reason));
  }

  /**
   * Every listed device must exist. Devices already in REGENERATE or DECOMMISSIONED are skipped,
   * and an audit event is logged only for a device whose status change was reported.
   */
  private void regenerateDevices(
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString userName,
      ByteString reason,
      DatabaseTransaction tx) {
    for (long deviceToRegenerate : taskDescriptor.getRestrictToDevicesList()) {
      final DeviceEditor device = tx.findDevice(deviceToRegenerate);
      RpcChecks.checkArgument(
          device != null, "Unknown target device %d", deviceToRegenerate);
      if (device.getDeviceStatus() == DECOMMISSIONED
          || device.getDeviceStatus() == REGENERATE) {
        continue;
      }
      if (setDeviceStatusByUser(tx, device, REGENERATE, userName)) {
        tx.logAuditEvent(
            userName,
            "Changed device status to " + REGENERATE,
            DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
            Long.toString(deviceToRegenerate),
            reason);

      }
    }
  }

  /**
   * Every listed device must exist, and DRAIN or DECOMMISSIONED devices are skipped. A drainable
   * status on a mounted, complete device gives DRAIN. A REGENERATE device that cannot be drained
   * keeps its status, and any other device gives REGENERATE. So an unmounted ONLINE device goes to
   * REGENERATE, while a mounted, complete REGENERATE device goes to DRAIN.
   */
  private void drainDevices(
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString userName,
      ByteString reason,
      DatabaseTransaction tx) {
    for (long deviceToDrain : taskDescriptor.getRestrictToDevicesList()) {
      final DeviceEditor device = tx.findDevice(deviceToDrain);
      RpcChecks.checkArgument(
          device != null, "Unknown target device %d", deviceToDrain);
      if (device.getDeviceStatus() == DECOMMISSIONED
          || device.getDeviceStatus() == DRAIN) {
        continue;
      }

      if (DRAINABLE_STATUSES.contains(device.getDeviceStatus()) && isDrainable(device)) {
        if (setDeviceStatusByUser(tx, device, DRAIN, userName)) {
          tx.logAuditEvent(
              userName,
              "Changed device status to " + DRAIN,
              DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
              Long.toString(deviceToDrain),
              reason);
        }
      } else if (device.getDeviceStatus() != REGENERATE) {
        if (setDeviceStatusByUser(tx, device, REGENERATE, userName)) {
          tx.logAuditEvent(
              userName,
              "Changed device status to " + REGENERATE,
              DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
              Long.toString(deviceToDrain),
              reason);
        }
      }
    }
  }

  /** A device can be drained when it is mounted and all its contents are usable. */
  private static boolean isDrainable(DeviceEditor device) {
    return device.getMountState() == DIRDATAMODEL$StorageDevice$MountState.MOUNTED
        && device.isComplete();
  }

  /**
   * Resets a device that a canceled DRAIN or REGENERATE task (taskStatus) had taken out of
   * service. A status the health manager set stays: its decision outlives the user's task.
   */
  private static boolean resetDeviceToOnline(
      DatabaseTransaction tx,
      DeviceEditor device,
      DIRDATAMODEL$StorageDevice$Status taskStatus,
      TaskId rootTaskId,
      ByteString userName) {
    // Called with the root id of the canceled task. hasOtherTask gets that id so the reset is
    // skipped while another drain or regenerate task still refers to the device.
    assert rootTaskId.isSingleComponent();
    if (device.getLatestModeChangeOwner() == DIRDATAMODEL$StorageDevice$OwnerType.HEALTH_MANAGER) {
      return false;
    }
    // A status other than the task's, or an unmounted device keeps the current status.
    if (device.getDeviceStatus() != taskStatus) {
      return false;
    }
    if (device.getMountState() != DIRDATAMODEL$StorageDevice$MountState.MOUNTED) {
      return false;
    }
    if (device.hasOtherTask(DEVICE_TASK_TYPES, rootTaskId)) {
      return false;
    }
    // Goes through setDeviceStatus, so leaving DRAIN or REGENERATE for ONLINE can itself start a
    // cleanup task, and leaving REGENERATE can start a file check.
    return setDeviceStatusByUser(tx, device, ONLINE, userName);
  }

  /**
   * setDeviceStatus is called only from the two wrappers, so only USER and HEALTH_MANAGER reach
   * this switch from this class. Any other value throws.
   */
  private static MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType toTaskOwnerType(
      DIRDATAMODEL$StorageDevice$OwnerType owner) {
    switch (owner) {
      case USER:
        return MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER;
      case HEALTH_MANAGER:
        return MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER;
      default:
        throw new UnsupportedOperationException("Unknown owner type: " + owner);
    }
  }
}
