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
import com.peldavik.devicehealth.CachedVolume;
import com.peldavik.devicehealth.ClusterState;
import com.peldavik.devicehealth.HealthEvent;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.devicehealth.TaskTransaction;
import com.peldavik.devicehealth.TaskTransactionFactory;
import com.peldavik.maintenance.health.DeviceStatusUpdater;
import com.peldavik.maintenance.health.HealthManagerConstants;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.maintenance.taskstate.TaskStateUtil;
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
import com.peldavik.registry.database.store.task.TaskDatabase;
import com.peldavik.registry.database.store.task.TaskRow;
import com.peldavik.rpc.Checks;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

public class TaskManager {

  /**
   * Statuses from which a drainable device may be moved to DRAIN. DRAIN itself is skipped earlier
   * by drainDevices.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> DRAINABLE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.ONLINE,
              DIRDATAMODEL$StorageDevice$Status.OFFLINE,
              DIRDATAMODEL$StorageDevice$Status.DRAIN,
              DIRDATAMODEL$StorageDevice$Status.REGENERATE));

  /**
   * Leaving one of these statuses can trigger a file check.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> UNAVAILABLE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.REGENERATE,
              DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED));

  /**
   * Returning to ONLINE from one of these statuses triggers a cleanup.
   */
  private static final Set<DIRDATAMODEL$StorageDevice$Status> INACTIVE_STATUSES =
      Collections.unmodifiableSet(
          EnumSet.of(
              DIRDATAMODEL$StorageDevice$Status.DRAIN,
              DIRDATAMODEL$StorageDevice$Status.REGENERATE,
              DIRDATAMODEL$StorageDevice$Status.DECOMMISSIONED));

  /**
   * The union of the task-type groups of DRAIN_DEVICE and REGENERATE_DEVICE. This is used to
   * decide whether a device is still needed by other tasks before it is reset to ONLINE.
   */
  private static final Collection<MAINTENANCEDATAMODEL$TaskType> DEVICE_TASK_TYPES =
      EnumSet.noneOf(MAINTENANCEDATAMODEL$TaskType.class);

  static {
    DEVICE_TASK_TYPES.addAll(TaskTypeGroups.getTaskTypes(DRAIN_DEVICE));
    DEVICE_TASK_TYPES.addAll(TaskTypeGroups.getTaskTypes(REGENERATE_DEVICE));
  }

  private static final ByteString CANCEL_REASON_PREFIX =
      ByteString.copyFromUtf8("Canceled manually from the console by user ");
  private static final ByteString DELETE_REASON_PREFIX =
      ByteString.copyFromUtf8("Removed task manually via API by user ");

  private final TaskDatabase database;

  public TaskManager(TaskDatabase database) {
    this.database = database;
  }

  TaskId startTask(
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString userName,
      ByteString reason) {
    // Device status changes, the new task and all audit events share one transaction, which is
    // committed only at the end.
    try (TaskTransaction tx = TaskTransactionFactory.open()) {
      switch (taskDescriptor.getTaskType()) {
        case DRAIN_DEVICE:
          drainDevices(tx, taskDescriptor, userName, reason, tx);
          break;
        case REGENERATE_DEVICE:
          regenerateDevices(tx, taskDescriptor, userName, reason, tx);
          break;
        default:
          // do nothing
      }
      final TaskId taskId =
          tx.createTask(
                  taskDescriptor.toBuilder(),
                  MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER)
              .id();

      final String msg = "Start " + taskDescriptor.getTaskType() + " (" + taskId + ")";
      tx.logAuditEvent(userName, msg, DIRDATAMODEL$AuditEvent$SubjectType.TASK, String.valueOf(taskId), reason);
      // One audit event is logged per task, per restricted volume and per restricted device. For
      // example, 2 volumes and 3 devices give 6 events, all with the same message.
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

  void cancelTask(
      TaskId taskId, ByteString userName, ByteString reason, final boolean forced) {
    final Collection<TaskId> taskFamily = database.getTaskFamily(taskId.getFamilyId());
    Checks.check(taskFamily.contains(taskId), "Task %s does not exist.", taskId);
    try (TaskTransaction tx = TaskTransactionFactory.open()) {
      final TaskRow row = tx.getTask(taskId);
      Checks.check(row != null, "Task %s does not exist.", taskId);
      // Forced cancellation is only accepted for root tasks, which the assert in the sub-task
      // branch relies on.
      Checks.check(
          row.isRootTask() || !forced,
          "%s is not a root task. Only root tasks may be stopped forcefully.",
          row);

      tx.logAuditEvent(
          userName,
          "Canceled task",
          DIRDATAMODEL$AuditEvent$SubjectType.TASK,
          taskId.toString(),
          reason.isEmpty() ? CANCEL_REASON_PREFIX.concat(userName) : reason);

      row.setOwner(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
      if (row.isRootTask()) {
        for (TaskId subTaskId : taskFamily) {
          if (subTaskId.equals(taskId)) {
            continue;
          }
          final TaskRow subTasktRow = tx.getTask(subTaskId);
          subTasktRow.setOwner(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
          // The root's state is updated with the outcome of each sub-task's cancellation.
          row.applyStateChange(
              forced
                  ? subTasktRow.cancelNow(USER_ACTION)
                  : subTasktRow.cancel(USER_ACTION, false));
        }

        // The root is canceled directly only when a forced cancel meets a root that is already
        // FAILED or canceled, or when the root has no sub-tasks. Otherwise its state is left to
        // the sub-task changes applied above.
        if (forced
            && (row.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.FAILED
                || TaskStateUtil.isCanceled(row))) {
          row.cancelNow(USER_ACTION);
        } else if (taskFamily.size() == 1) {
          row.cancelNow(USER_ACTION);
        }

        if (row.getTaskType() == DRAIN_DEVICE) {
          final ByteString deviceReason =
              ByteString.copyFromUtf8(
                      "Reset to ONLINE due to canceling DRAIN task "
                          + taskId
                          + " by user ")
                  .concat(userName);
          // Only devices listed on the task are reset. Unknown device ids are skipped, and an
          // audit event is written only when the status actually changed.
          for (long deviceId : row.getRestrictToDevicesList()) {
            final HealthEvent device = tx.getDevice(deviceId);
            if (device == null) {
              continue;
            }
            boolean changed = resetDrainingDeviceToOnline(tx, device, taskId, userName);
            if (changed) {
              tx.logAuditEvent(
                  userName,
                  "Changed device status to " + ONLINE,
                  DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
                  Long.toString(deviceId),
                  deviceReason);
            }
          }
        } else if (row.getTaskType() == REGENERATE_DEVICE) {
          final ByteString deviceReason =
              ByteString.copyFromUtf8(
                      "Reset to ONLINE due to cancelling REGENERATE task "
                          + taskId
                          + " by user ")
                  .concat(userName);
          for (long deviceId : row.getRestrictToDevicesList()) {
            final HealthEvent device = tx.getDevice(deviceId);
            if (device == null) {
              continue;
            }
            boolean changed = resetRegeneratingDeviceToOnline(tx, device, taskId, userName);
            if (changed) {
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
        assert !forced;

        // For a sub-task, pass the cancellation on to the root task.
        for (TaskId subTaskId : taskFamily) {
          if (subTaskId.equals(taskId)) {
            continue;
          }
          final TaskRow subTasktRow = tx.getTask(subTaskId);
          subTasktRow.setOwner(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
          if (subTaskId.isRoot()) {
            subTasktRow.applyStateChange(row.cancel(USER_ACTION, false));
          }
        }
      }
      tx.commit();
    }
  }

  void resumeTask(
      TaskId taskId, ByteString userName, ByteString reason) {
    try (TaskTransaction tx = TaskTransactionFactory.open()) {

      final Collection<TaskId> taskFamily = database.getTaskFamily(taskId.getFamilyId());
      Checks.check(taskFamily.contains(taskId), "Task %s does not exist.", taskId);
      final TaskRow row = tx.getTask(taskId);
      Checks.check(row != null, "Task %s does not exist.", taskId);
      // Resume accepts terminated tasks except FINISHED ones, so only canceled or failed tasks
      // qualify. Retry below also accepts FINISHED tasks.
      Checks.check(
          row.isTerminated()
              && row.getTaskState() != MAINTENANCEDATAMODEL$TaskState$State.FINISHED,
          "Only canceled or failed tasks may be resumed.");

      tx.logAuditEvent(
          userName,
          "Resumed task",
          DIRDATAMODEL$AuditEvent$SubjectType.TASK,
          taskId.toString(),
          reason);

      if (taskId.isRoot()) {
        for (TaskId subTaskId : taskFamily) {
          if (subTaskId.equals(taskId)) {
            continue;
          }
          final TaskRow subTasktRow = tx.getTask(subTaskId);
          subTasktRow.setOwner(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
          // Each sub-task is resumed and the result is applied to the root.
          row.applyStateChange(subTasktRow.resume());
        }
      } else {
        for (TaskId subTaskId : taskFamily) {
          if (subTaskId.equals(taskId)) {
            continue;
          }
          final TaskRow subTasktRow = tx.getTask(subTaskId);
          subTasktRow.setOwner(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
          if (subTasktRow.isRootTask()) {
            subTasktRow.applyStateChange(row.resume());
          }
        }
        assert row.isActive();
      }

      tx.commit();
    }
  }

  void retryTask(
      TaskId taskId, ByteString userName, ByteString reason) {
    try (TaskTransaction tx = TaskTransactionFactory.open()) {

      final TaskRow row = tx.getTask(taskId);
      Checks.check(row != null, "Task %s does not exist.", taskId);
      Checks.check(row.isTerminated(), "Only terminated tasks may be retried.");

      tx.logAuditEvent(
          userName,
          "Retried task",
          DIRDATAMODEL$AuditEvent$SubjectType.TASK,
          taskId.toString(),
          reason);
      if (taskId.isRoot()) {
        // schedule the root task no earlier than the latest of its sub-tasks
        TaskId latestReschedule = taskId.asRescheduled();
        // Sub-tasks are removed rather than resumed. The root is rescheduled at the latest of its
        // own rescheduled id and each sub-task's next reschedule.
        for (String subtaskId : row.getSubTaskIdList()) {
          TaskId subtask = TaskId.parse(subtaskId);
          tx.removeTask(subtask);
          TaskId candidate = subtask.nextRescheduled();
          latestReschedule = latestReschedule.compareReschedule(candidate) < 0 ? candidate : latestReschedule;
        }
        row.retry();
        row.setOwner(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
        tx.scheduleTask(row, latestReschedule);
      } else {
        // The family is read from the database, not from the transaction.
        Collection<TaskId> taskFamily = database.getTaskFamily(taskId.getFamilyId());
        for (TaskId subTaskId : taskFamily) {
          if (subTaskId.equals(taskId)) {
            continue;
          }
          final TaskRow subTasktRow = tx.getTask(subTaskId);
          subTasktRow.setOwner(MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER);
          if (subTasktRow.isRootTask()) {
            subTasktRow.applyStateChange(row.retry());
          }
        }
        assert (row.isActive());
      }

      tx.commit();
    }
  }

  void deleteTask(
      TaskId taskId, ByteString userName, ByteString reason) {
    try (TaskTransaction tx = TaskTransactionFactory.open()) {
      final TaskRow row = tx.getTask(taskId);
      // Deleting a missing task is a no-op and logs no audit event.
      if (row == null) {
        return;
      }
      tx.deleteTask(row);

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

  public static boolean setDeviceStatusByUser(
      TaskTransaction tx,
      HealthEvent device,
      DIRDATAMODEL$StorageDevice$Status status,
      ByteString userName) {
    return setDeviceStatus(
        tx, device, status, DIRDATAMODEL$StorageDevice$OwnerType.USER, userName);
  }

  public static boolean setDeviceStatusByHealthManager(
      TaskTransaction tx,
      HealthEvent device,
      DIRDATAMODEL$StorageDevice$Status status) {
    return setDeviceStatus(
        tx,
        device,
        status,
        DIRDATAMODEL$StorageDevice$OwnerType.HEALTH_MANAGER,
        HealthManagerConstants.USER_NAME);
  }

  private static boolean setDeviceStatus(
      TaskTransaction tx,
      HealthEvent device,
      DIRDATAMODEL$StorageDevice$Status status,
      DIRDATAMODEL$StorageDevice$OwnerType owner,
      ByteString userName) {
    final DIRDATAMODEL$StorageDevice$Status oldStatus = device.getDeviceStatus();
    final boolean changed = device.setStatus(status, owner);
    // changed can be true while the status stays the same, for example when only the owner
    // changes. Follow-up tasks start only on a real status transition, but the caller still sees
    // the change.
    if (changed && oldStatus != status) {
      startFileCheckOnStatusChange(tx, device, oldStatus, status, owner, userName);
      startCleanupOnStatusChange(tx, device, oldStatus, status, owner, userName);
    }
    return changed;
  }

  private static void startFileCheckOnStatusChange(
      TaskTransaction tx,
      HealthEvent device,
      DIRDATAMODEL$StorageDevice$Status oldStatus,
      DIRDATAMODEL$StorageDevice$Status newStatus,
      DIRDATAMODEL$StorageDevice$OwnerType userOwned,
      ByteString userName) {
    assert oldStatus != newStatus;

    if (UNAVAILABLE_STATUSES.contains(oldStatus) && newStatus == REGENERATE) {
      return;
    }
    // A file check runs only when a device leaves REGENERATE or DECOMMISSIONED for a status other
    // than REGENERATE, or when any other status turns into DECOMMISSIONED. So REGENERATE to ONLINE
    // and ONLINE to DECOMMISSIONED qualify, while ONLINE to REGENERATE and DECOMMISSIONED to
    // REGENERATE do not.
    if (!UNAVAILABLE_STATUSES.contains(oldStatus)
        && newStatus != DECOMMISSIONED) {
      return;
    }
    // Only data devices that have recorded errors start a file check.
    if (!device.hasContentType(DATA_DEVICE)
        || device.getErrorCount() == 0) {
      return;
    }

    // Holds volume UUIDs as ByteStrings, so the lookup below must also use getUuidBytes().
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
    // Every volume in the transaction with a nonzero error count is added, not only volumes on
    // this device. Volumes already named by any existing CHECK_FILES_IN_VOLUMES task are left out
    // to avoid duplicate checks.
    for (CachedVolume volume : tx.getVolumes()) {
      if (volume.getErrorCount() == 0
          || alreadyRestrictedVolumes.contains(volume.getUuidBytes())) {
        continue;
      }
      builder.addRestrictToVolumesBytes(volume.getUuidBytes());
    }
    // If every erroneous volume is already covered, no task and no audit event are created.
    if (builder.getRestrictToVolumesList().isEmpty()) {
      return;
    }
    final TaskId taskId =
        tx.createTask(builder, toTaskOwnerType(userOwned)).id();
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

  private static void startCleanupOnStatusChange(
      TaskTransaction tx,
      HealthEvent device,
      DIRDATAMODEL$StorageDevice$Status oldStatus,
      DIRDATAMODEL$StorageDevice$Status newStatus,
      DIRDATAMODEL$StorageDevice$OwnerType userOwned,
      ByteString userName) {
    assert oldStatus != newStatus;

    // Cleanup starts only when a data device returns to ONLINE from DRAIN, REGENERATE or
    // DECOMMISSIONED. It is always restricted to that single device.
    if (!INACTIVE_STATUSES.contains(oldStatus)
        || newStatus != DIRDATAMODEL$StorageDevice$Status.ONLINE) {
      return;
    }
    if (!device.hasContentType(DATA_DEVICE)) {
      return;
    }

    final Set<Object> alreadyRestrictedDevices = new HashSet<>();
    for (MaintenanceTask task : tx.getTasks()) {
      if (task.getTaskType() != CLEANUP) {
        continue;
      }
      alreadyRestrictedDevices.addAll(task.getRestrictToDevicesList());
    }

    final MAINTENANCEDATAMODEL$TaskDescriptor$Builder descriptor =
        MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
            .setTaskType(CLEANUP)
            .setTaskPriority(ScheduledTask.CLEANUP_PRIORITY.get())
            .addRestrictToDevices(device.getDeviceId());
    final TaskId taskId =
        tx.createTask(descriptor, toTaskOwnerType(userOwned)).id();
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

  private void regenerateDevices(
      ClusterState cluster,
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString userName,
      ByteString reason,
      TaskTransaction tx) {
    final Set<HealthEvent> devices = new HashSet<>(taskDescriptor.getRestrictToDevicesCount());
    for (long deviceToRegenerate : taskDescriptor.getRestrictToDevicesList()) {
      final HealthEvent device = tx.getDevice(deviceToRegenerate);
      Checks.check(
          device != null, "Unknown target device %d", deviceToRegenerate);
      // DECOMMISSIONED and already-REGENERATE devices are left untouched and get no audit event.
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
        // Only devices whose status call reported a change are passed to the status updater.
        devices.add(device);
      }
    }
    DeviceStatusUpdater.onStatusChanged(
        cluster, REGENERATE, devices);
  }

  private void drainDevices(
      ClusterState cluster,
      MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor,
      ByteString userName,
      ByteString reason,
      TaskTransaction tx) {
    final Set<HealthEvent> devices = new HashSet<>(taskDescriptor.getRestrictToDevicesCount());
    for (long deviceToDrain : taskDescriptor.getRestrictToDevicesList()) {
      final HealthEvent device = tx.getDevice(deviceToDrain);
      Checks.check(
          device != null, "Unknown target device %d", deviceToDrain);
      // DECOMMISSIONED and already-DRAIN devices are left untouched and get no audit event.
      if (device.getDeviceStatus() == DECOMMISSIONED
          || device.getDeviceStatus() == DRAIN) {
        continue;
      }

      // A device that is not drainable, or whose status is outside DRAINABLE_STATUSES, is
      // regenerated instead of drained, unless it is already regenerating. A drainable REGENERATE
      // device is switched to DRAIN.
      if (DRAINABLE_STATUSES.contains(device.getDeviceStatus()) && device.isDrainable()) {
        if (setDeviceStatusByUser(tx, device, DRAIN, userName)) {
          tx.logAuditEvent(
              userName,
              "Changed device status to " + DRAIN,
              DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
              Long.toString(deviceToDrain),
              reason);
          devices.add(device);
        }
      } else if (device.getDeviceStatus() != REGENERATE) {
        if (setDeviceStatusByUser(tx, device, REGENERATE, userName)) {
          tx.logAuditEvent(
              userName,
              "Changed device status to " + REGENERATE,
              DIRDATAMODEL$AuditEvent$SubjectType.DEVICE,
              Long.toString(deviceToDrain),
              reason);
          devices.add(device);
        }
      }
    }
    DeviceStatusUpdater.onStatusChanged(
        cluster, REGENERATE, devices);
  }

  private static boolean resetDrainingDeviceToOnline(
      TaskTransaction tx,
      HealthEvent device,
      TaskId reschedulingSubTaskId,
      ByteString userName) {
    // Called with the root id of the canceled task. hasOtherTasks gets that id so the reset is
    // skipped while another drain or regenerate task still refers to the device.
    assert reschedulingSubTaskId.isRoot();
    // A locked status, a status other than DRAIN, or an unmounted device keeps the current status.
    if (device.isStatusLocked()) {
      return false;
    }
    if (device.getDeviceStatus() != DRAIN) {
      return false;
    }
    if (device.getMountState() != DIRDATAMODEL$StorageDevice$MountState.MOUNTED) {
      return false;
    }
    if (device.hasOtherTasks(DEVICE_TASK_TYPES, reschedulingSubTaskId)) {
      return false;
    }
    return setDeviceStatusByUser(tx, device, ONLINE, userName);
  }

  private static boolean resetRegeneratingDeviceToOnline(
      TaskTransaction tx,
      HealthEvent device,
      TaskId reschedulingSubTaskId,
      ByteString userName) {
    assert reschedulingSubTaskId.isRoot();
    // A locked status, a status other than REGENERATE, or an unmounted device keeps the current
    // status.
    if (device.isStatusLocked()) {
      return false;
    }
    if (device.getDeviceStatus() != REGENERATE) {
      return false;
    }
    if (device.getMountState() != DIRDATAMODEL$StorageDevice$MountState.MOUNTED) {
      return false;
    }
    if (device.hasOtherTasks(DEVICE_TASK_TYPES, reschedulingSubTaskId)) {
      return false;
    }
    return setDeviceStatusByUser(tx, device, ONLINE, userName);
  }

  private static MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType toTaskOwnerType(
      DIRDATAMODEL$StorageDevice$OwnerType owner) {
    switch (owner) {
      case USER:
        return MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.USER;
      case HEALTH_MANAGER:
        return MAINTENANCEDATAMODEL$PersistentTaskState$OwnerType.HEALTH_MANAGER;
      default:
        // Any owner type other than USER or HEALTH_MANAGER is rejected.
        throw new UnsupportedOperationException("Unknown owner type: " + owner);
    }
  }
}
