/*
 * evaluate passes through four gates in order: the enable flag, the optional maintenance window, a
 * positive interval, and a HEALTHY system status. It then hands over to findDeviceToTrim. That
 * method filters devices down to those eligible and overdue for FSTRIM. It refuses to act while
 * any device still has online content types or any non-empty device is not fully online. Otherwise
 * it picks the device trimmed longest ago. The resulting decision schedules an FSTRIM task on that
 * one device and sets the device OFFLINE through a DeviceDecision. The count of due devices is
 * kept in a field read by reportStatus.
 */
package com.peldavik.healthmanager.maintenance;

import com.google.common.base.Strings;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$TrimDeviceMethod;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$FstrimPolicy;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$SystemHealth;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.maintenance.healthmanager.window.MaintenanceWindowChecker;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.HealthManager;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.util.DurationFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Triggers FSTRIM <ul> <li>Selects the SSD device that has been without FSTRIM longest, but
 * not if any non-empty device is currently unavailable <li>only for devices not used as primary
 * Registry disk <li>runs on one device at a time </ul>
 */
public class FstrimPolicy extends HealthPolicyTask {
  private static final String POLICY_NAME = "FstrimPolicy";
  /**
   * The comparator holds no state, so one shared instance serves all sorts.
   */
  private static final Comparator<AbstractDevice> TRIM_ORDER = new FstrimDeviceComparator();

  /**
   * Used only to read the health manager's current system health.
   */
  private final HealthManager context;
  private final PresubmitCheck task;
  private final int priority;
  /**
   * Written by evaluate and findDeviceToTrim, read by reportStatus.
   */
  private int devicesWithFstrimDue;

  public FstrimPolicy(HealthManager healthManager) {
    this.context = healthManager;
    this.priority = ScheduledTask.FSTRIM_PRIORITY.get();
    this.task = new PresubmitCheck(MAINTENANCEDATAMODEL$TaskType.FSTRIM_DEVICE, priority).forDevices();
  }

  @Override
  public String getName() {
    return POLICY_NAME;
  }

  @Override
  public void reportStatus(Collection<ScheduledTask> applied, Collection<HealthDecision> pending,
      HEALTHMANAGER$HealthManagerStatus$Builder status) {
    status.setDevicesWithFstrimDue(devicesWithFstrimDue);
  }

  @Override
  public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
      GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig policies) {
    final GLOBALCONFIGURATION$SystemConfiguration$FstrimPolicy fstrimPolicy = policies.getFstrimPolicy();
    if (!fstrimPolicy.getEnable()) {
      log("--> Skipped: Disabled");
      // Every gate that returns early resets the count, so the status shows no devices due while
      // the policy cannot act.
      devicesWithFstrimDue = 0;
      return null;
    }

    if (fstrimPolicy.getRestrictToMaintenanceWindow() &&
        MaintenanceWindowChecker.isOutsideMaintenanceWindow(policies)) {
      log("--> Skipped: FSTRIM tasks are not started outside the maintenance window");
      devicesWithFstrimDue = 0;
      return null;
    }


    final long intervalS = fstrimPolicy.getIntervalS();
    // Converts seconds to milliseconds: 86,400 s becomes 86,400,000 ms. A zero or negative result
    // stops the policy.
    final long trimIntervalMs = intervalS * 1000;
    if (trimIntervalMs <= 0) {
      log("--> Skipped: Invalid interval of " + intervalS + "s");
      devicesWithFstrimDue = 0;
      return null;
    }

    final HEALTHMANAGER$HealthManagerStatus$SystemHealth systemHealth =
        context.getHealthManagerStatus().getSystemHealth();
    // The decision takes a device OFFLINE, so it is only made when the reported system health is
    // exactly HEALTHY.
    if (systemHealth != HEALTHMANAGER$HealthManagerStatus$SystemHealth.HEALTHY) {
      log("--> System not HEALTHY(" + systemHealth + "), putting device OFFLINE is too risky");
      devicesWithFstrimDue = 0;
      return null;
    }

    // Returns null both when no device is due and when a due device is blocked by the catch-up or
    // offline checks.
    final HealthDecision decision = findDeviceToTrim(now, state, trimIntervalMs);
    if (decision == null) {
      log("--> Skipped: No device can run FSTRIM right now");
      return null;
    }
    log("--> Decision: " + decision);
    return decision;
  }

  /**
   * Returns a decision for at most one device, or null. It also sets devicesWithFstrimDue from the
   * filtered list as a side effect.
   */
  HealthDecision findDeviceToTrim(long now, SystemState state, long trimIntervalMs) {
    task.setNow(now);
    final List<AbstractDevice> filteredDevices = new ArrayList<>();
    int ignoredNonFstrimDevices = 0;
    int nonEmptyOfflineCount = 0;
    // Collects every device with online content types, whatever its disk type; any entry blocks
    // the whole decision later on.
    Collection<Long> devicesThatNeedToCatchUp = new ArrayList<>();
    for (AbstractDevice device : state.getDevices()) {
      if (!device.getOnlineContentTypes().isEmpty()) {
        devicesThatNeedToCatchUp.add(device.getDeviceId());
      }

      // Counted before the disk type filter, so an unavailable non-empty rotating disk also blocks
      // trimming.
      if (!device.isEmpty()) {
        if (!device.isOnlineComplete()) {
          nonEmptyOfflineCount++;
        }
      }

      // check whether device is FSTRIM device and not just rotating disk
      final DIRDATAMODEL$StorageDevice$HardwareType diskType = device.getDetectedDiskType();
      // Rotating, shingled and unknown disks are skipped without being counted. SSDs with another
      // trim method are counted for the log line. Any other enum value throws, which aborts the
      // whole evaluation.
      switch (diskType) {
        case ROTATING_DISK:
        case SHINGLED_DISK:
        case UNKNOWN:
          continue;
        case SOLID_STATE_DISK:
        case SOLID_STATE_DISK_NVME:
          if (device.getTrimDeviceMethod() != DIRDATAMODEL$StorageDevice$TrimDeviceMethod.FSTRIM_TASK) {
            ignoredNonFstrimDevices++;
            continue;
          }
          break;
        default:
          throw new IllegalArgumentException("Unknown disk type: " + diskType);
      }

      if (device.isDirOnly()) {
        log("--> Skip device " + device.getDeviceId() + ": only Registry device type");
        continue;
      }

      if (device.isPrimary()) {
        log("--> Skip device " + device.getDeviceId() + ": is primary Registry");
        continue;
      }

      if (!device.hasAnyContentTask()) {
        log("--> Skip device " + device.getDeviceId() + ": not ONLINE and available");
        continue;
      }

      // Equality still means not due. With last trim 1,000 and interval 86,400,000, now must
      // exceed 86,401,000 for the device to qualify.
      if (device.getLastFstrimMs() + trimIntervalMs >= now) {
        log("--> Skip device " + device.getDeviceId() + ": due in "
            + DurationFormat.formatDuration(device.getLastFstrimMs() + trimIntervalMs - now));
        continue;
      }

      final String skipReason = device.getPresubmitMessage(task);
      if (!Strings.isNullOrEmpty(skipReason)) {
        log(skipReason);
        continue;
      }

      // Only evaluated when assertions are enabled. A device that passed the filters but is not
      // ONLINE then stops evaluation with an AssertionError carrying the device.
      assert device.getTrimDeviceMethod() == DIRDATAMODEL$StorageDevice$TrimDeviceMethod.FSTRIM_TASK
          && !device.isDirOnly()
          && !device.isPrimary()
          && device.hasAnyContentTask()
          && device.getDeviceStatus() == DIRDATAMODEL$StorageDevice$Status.ONLINE
          && device.getLastFstrimMs() + trimIntervalMs < now : device;

      filteredDevices.add(device);
    }

    log("--> Skipped " + ignoredNonFstrimDevices + " devices with trim method != FSTRIM_TASK");
    // Set before the catch-up and offline checks, so the status reports due devices even when
    // those checks block the decision.
    devicesWithFstrimDue = filteredDevices.size();
    if (filteredDevices.isEmpty()) {
      return null;
    }

    // Only reached when at least one device is due, so a lagging device blocks trimming only when
    // there is work to do.
    if (!devicesThatNeedToCatchUp.isEmpty()) {
      log("--> Skipped: These devices need to catch up first: " + devicesThatNeedToCatchUp);
      return null;
    }
    if (nonEmptyOfflineCount > 0) {
      log("--> Skipped: Some none-empty devices are currently unavailable");
      return null;
    }

    // Sorts ascending by last trim time. List.sort is stable, so devices with equal times keep
    // their scan order.
    filteredDevices.sort(TRIM_ORDER);
    return createTrimDecision(filteredDevices.get(0).getDeviceId(), trimIntervalMs);
  }

  /**
   * The task is restricted to the single device. The same reason text, e.g. the formatted
   * interval, goes on both the task and the OFFLINE device decision.
   */
  private HealthDecision createTrimDecision(long deviceId, long trimIntervalMs) {
    MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
        .setTaskType(MAINTENANCEDATAMODEL$TaskType.FSTRIM)
        .addRestrictToDevices(deviceId)
        .setTaskPriority(priority)
        .build();
    final String reason = "Time since last Fstrim exceeds " + DurationFormat.formatDuration(trimIntervalMs);

    final DeviceDecision deviceDecision =
        new DeviceDecision(deviceId, DIRDATAMODEL$StorageDevice$Status.OFFLINE, reason);
    return new HealthDecision(POLICY_NAME,
        new ScheduledTask(taskDescriptor, reason), Collections.singletonList(deviceDecision));
  }
}
