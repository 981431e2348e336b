/*
 * evaluate checks the policy's band width, takes any positive retry periods from the policy, sets
 * the planner's clock and notes whether the maintenance window rules out normal work. It then
 * passes placement groups to addTagRebalanceTasks. That method sets usage boundaries around the
 * group's average from its ONLINE_AVAILABLE stats, sorts over-full data devices into expedited and
 * normal, drops devices that describeCheck objects to, and adds at most one ScheduledTask. A
 * single group is always processed. With several groups, untagged ones are skipped and the loop
 * stops at the first group that yields a task. Retry periods persist across calls.
 */
package com.peldavik.healthmanager.tasks;

import com.google.common.base.Strings;
import com.peldavik.constants.BytesConstant;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceUsage;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.PlacementGroup;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PlacementState;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.maintenance.healthmanager.window.MaintenanceWindowChecker;
import com.peldavik.maintenance.report.TaskReport;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$HardwareType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RebalanceDataPolicy;
import com.peldavik.proto.MAINTENANCEDATAMODEL$RebalanceSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$RebalanceSettings$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plans data device rebalance tasks for tag groups whose device usage is out of balance.
 * Devices above the expedited fill threshold get a high priority task with a limited amount of
 * bytes to move; other over-full devices get a normal rebalance task.
 */
public class RebalanceDataDevicesTask extends HealthPolicyTask {
    private static final String TASK_NAME = "RebalanceDataDevices";

    /**
     * The cast comes before the shift, so (long) 50 << 30 gives 53,687,091,200 bytes (50 GiB)
     * without int overflow. This cap applies only to expedited tasks.
     */
    static final BytesConstant EXPEDITED_MAX_BYTES = new BytesConstant(
            "healthManager.rebalanceDataDevices.expeditedMaxBytesToMove", (long) 50 << 30);

    /** Grace period applied to the planner while checking devices for an expedited rebalance. */
    private static final TimeConstant EXPEDITED_GRACE_PERIOD = new TimeConstant(
            "healthManager.rebalanceDataDevices.expeditedGracePeriodOverride",
            5, TimeUnit.MINUTES);

    /** Safety margin around the average usage of a tag group when computing the rebalance boundaries. */
    private static final DoubleConstant SAFETY_BAND_FRACTION = new DoubleConstant(
            "healthManager.rebalanceDataDevices.safetyBandFraction", 0.005);

    /**
     * Devices whose detected type is in this set use the SSD fill threshold; every other type uses
     * the HDD threshold.
     */
    private static final Collection<DIRDATAMODEL$StorageDevice$HardwareType> SSD_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK,
                    DIRDATAMODEL$StorageDevice$HardwareType.SOLID_STATE_DISK_NVME));
    /** If the usage fraction of a device reaches this threshold,
     *  an expedited rebalance is advised. */
    private static final DoubleConstant SSD_FILL_THRESHOLD = new DoubleConstant(
            "healthManager.rebalanceDataDevices.expeditedProcedureFillThreshold", 0.80);
    private static final DoubleConstant HDD_FILL_THRESHOLD = new DoubleConstant(
            "healthManager.rebalanceDataDevices.expeditedProcedureFillThresholdHdd", 0.90);

    /** Used until the policy sets a retry period after a successful rebalance. */
    private static final TimeConstant DEFAULT_RETRY_SUCCESSFUL_PERIOD = new TimeConstant(
            "healthManager.rebalanceDataDevices.retrySuccessfulPeriod", 1, TimeUnit.HOURS);
    /** Used until the policy sets a retry period after a failed rebalance. */
    private static final TimeConstant DEFAULT_RETRY_FAILED_PERIOD = new TimeConstant(
            "healthManager.rebalanceDataDevices.retryFailedPeriod", 1, TimeUnit.HOURS);

    /**
     * Captured at construction, as are maxBytesToMove and priority.
     */
    private final float safetyBandFraction;
    private final long maxBytesToMove;
    private final PresubmitCheck planner;
    private final int priority;
    /**
     * Read by describeCheck for devices not under the expedited procedure.
     */
    private long retrySuccessMs = DEFAULT_RETRY_SUCCESSFUL_PERIOD.getInMs();
    private long retryFailureMs = DEFAULT_RETRY_FAILED_PERIOD.getInMs();

    public RebalanceDataDevicesTask() {
        this.safetyBandFraction = (float) SAFETY_BAND_FRACTION.get();
        this.maxBytesToMove = EXPEDITED_MAX_BYTES.get();
        this.priority = ScheduledTask.DEFAULT_PRIORITY.get();
        this.planner = new PresubmitCheck(MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICE, priority);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public HealthDecision evaluate(
            long nowMs, SystemState stateUpdate, PlacementHealth topology,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        final GLOBALCONFIGURATION$SystemConfiguration$RebalanceDataPolicy policy = config.getRebalanceDataPolicy();
        if (!policy.getEnable()) {
            log("--> Skipped: Disabled");
            return null;
        }

        // Width of the band within which device usage of a tag group is kept.
        final float keepUsageWithinBandFraction = policy.getKeepUsageWithinBandFraction();
        // The band must lie strictly between 0 and 1 and be at least twice the safety band. With
        // the default 0.005, a band of 0.008 is rejected, and the log reports that doubled margin
        // as 1%.
        if (0f >= keepUsageWithinBandFraction || keepUsageWithinBandFraction >= 1f
                || keepUsageWithinBandFraction < (2.0f * safetyBandFraction)) {
            log(
                    "--> Skipped: Invalid balancing band value of " + keepUsageWithinBandFraction * 100f
                    + "% [safety margin: " + safetyBandFraction * 200f + "%]");
            return null;
        }

        // Retry periods override the task's only when positive; zero keeps the task's current
        // value.
        final long retrySuccessMs = 1000L * policy.getRetrySuccessfulPeriodS();
        if (retrySuccessMs > 0) {
            this.retrySuccessMs = retrySuccessMs;
        }
        final long retryFailureMs = 1000L * policy.getRetryFailedPeriodS();
        if (retryFailureMs > 0) {
            this.retryFailureMs = retryFailureMs;
        }
        // Must come before the group scan, because describeCheck compares a device's last
        // rebalance with planner.getNow().
        planner.setNow(nowMs);

        // True only when the policy restricts work to the window and the window is closed; in that
        // case only expedited devices get tasks.
        final boolean outsideMaintenanceWindow = policy.getRestrictToMaintenanceWindow()
                && MaintenanceWindowChecker.isOutsideMaintenanceWindow(config);

        final Collection<ScheduledTask> maintenance = new ArrayList<>();
        final List<PlacementGroup> tags = topology.getPlacementGroups();
        // A lone group is processed even if it has no primary tags.
        if (tags.size() == 1) {
            addTagRebalanceTasks(
                    topology, stateUpdate, tags.get(0), keepUsageWithinBandFraction, maintenance, outsideMaintenanceWindow);
        } else {
            for (PlacementGroup tag : tags) {
                // Skip the group of devices without tags.
                if (tag.getPrimaryTags().isEmpty()) {
                    continue;
                }
                // Stop after the first tag group that got a rebalance task.
                if (addTagRebalanceTasks(
                        topology, stateUpdate, tag, keepUsageWithinBandFraction, maintenance, outsideMaintenanceWindow)) {
                    break;
                }
            }
        }

        if (maintenance.isEmpty()) {
            log("--> Skipped: No data device rebalance necessary");
            return null;
        } else {
            // Each addTagRebalanceTasks call adds at most one task and returns true when it does,
            // so this array holds exactly one task.
            HealthDecision decision = new HealthDecision(
                    TASK_NAME, maintenance.toArray(new ScheduledTask[maintenance.size()]));
            log("--> Decision: " + decision);
            return decision;
        }
    }

    private boolean addTagRebalanceTasks(
            PlacementHealth topology, SystemState stateUpdate, PlacementGroup tags,
            float keepUsageWithinBandFraction, Collection<ScheduledTask> out,
            boolean outsideMaintenanceWindow) {
        // Only devices in the ONLINE_AVAILABLE state count toward the group's stats; null means
        // the group has none.
        final DeviceUsage stats = tags.usageByState.get(PlacementState.ONLINE_AVAILABLE);
        if (stats == null) {
            log("No ONLINE and available devices for tags '" + tags.getPrimaryTags() + "'");
            return false;
        }

        // With fewer than two available devices the group gets no task.
        if (stats.deviceCount < 2) {
            log("No rebalance advised for tags'" + tags.getPrimaryTags() + ", not enough devices");
            return false;
        }

        final long currentTotalKeyRange = stats.usedCapacity;
        final long totalKeyRangeInTier = stats.totalCapacity;

        final float minUsage = stats.minUsage;
        final float maxUsage = stats.maxUsage;
        // The group counts as balanced if every device is below the band width, every device is
        // above one minus the band, or the spread fits inside the band. For example, a band of
        // 0.10 with min 0.40 and max 0.48 gives a spread of 0.08, which is balanced.
        final boolean isBalanced = ((maxUsage - keepUsageWithinBandFraction) < 0f)
                || ((minUsage + keepUsageWithinBandFraction) > 1f)
                || ((maxUsage - minUsage) < keepUsageWithinBandFraction);

        // Boundaries around the average usage of the tag group, widened by the safety band.
        final float usage = fractionOf(currentTotalKeyRange / 1073741824L, totalKeyRangeInTier / 1073741824L);
        final float upperBoundarySourceFreeMargin =
                clampFraction(roundFraction(usage + safetyBandFraction));

        final float lowerBoundarySourceFreeMargin =
                clampFraction(roundFraction(usage - safetyBandFraction));

        // Checked only when assertions are enabled.
        assert (upperBoundarySourceFreeMargin > lowerBoundarySourceFreeMargin);

        final Collection<Long> devicesForExpeditedInbalance = new ArrayList<>();
        final Collection<Long> devicesForNormalInbalance = new ArrayList<>();
        final BitSet deviceSet = tags.getDevices();
        // Walks the set bits of the group's device BitSet. Each bit index is looked up as a device
        // in the system state, and indexes with no device are skipped.
        for (int deviceIdx = deviceSet.nextSetBit(0); deviceIdx >= 0;
                deviceIdx = deviceSet.nextSetBit(deviceIdx + 1)) {
            final AbstractDevice device = stateUpdate.getDevice(deviceIdx);
            if (device == null) {
                continue;
            }
            // Only data devices are rebalanced
            if (!device.hasContent(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE) ||
                !device.isContentEnabled(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
                continue;
            }
            if (device.isExcluded()) {
                continue;
            }
            final float deviceFraction = fractionOf(device.getUsedBytes(), device.getCapacityBytes());
            // Devices at or below the upper boundary are never rebalance sources; with a boundary
            // of 0.505, a device at 0.5049 is skipped.
            if (deviceFraction <= upperBoundarySourceFreeMargin) {
                continue;
            }
            // With the default thresholds, an HDD at 0.85 is a normal case while an SSD at 0.85 is
            // expedited.
            final boolean expeditedInbalance = deviceFraction >=
                    (SSD_TYPES.contains(device.getDetectedDiskType())
                            ? SSD_FILL_THRESHOLD.get()
                            : HDD_FILL_THRESHOLD.get());
            // An expedited device is logged and planned even when outside the maintenance window.
            if (expeditedInbalance) {
                logFormat("Device %d at %.2f%% usage. Expedited procedure advised.",
                        device.getDeviceId(), deviceFraction * 100f);
            } else if (outsideMaintenanceWindow) {
                // Only expedited rebalancing is planned in this case.
                continue;
            }
            // An expedited device waits only the short grace period after its last rebalance.
            String excuse = describeCheck(device, expeditedInbalance);
            if (!Strings.isNullOrEmpty(excuse)) {
                log(excuse);
                continue;
            }
            if (expeditedInbalance) {
                devicesForExpeditedInbalance.add(device.getDeviceId());
            } else {
                devicesForNormalInbalance.add(device.getDeviceId());
            }
        }

        MAINTENANCEDATAMODEL$RebalanceSettings$Builder settings =
            MAINTENANCEDATAMODEL$RebalanceSettings.newBuilder();
        // Usage boundaries become free-space boundaries by subtracting them from 1, which swaps
        // their roles: usage bounds of 0.505 and 0.495 give a free-space lower bound of 0.495 and
        // an upper bound of 0.505.
        settings.setFreeSpaceLowerBoundaryFraction(roundFraction(1f - upperBoundarySourceFreeMargin));
        settings.setFreeSpaceUpperBoundaryFraction(roundFraction(1f - lowerBoundarySourceFreeMargin));

        // Expedited devices are handled before the balance check, so a device over its fill
        // threshold gets a task even in a balanced group. Normal devices found in the same group
        // wait for a later pass. This task gets MAX_PRIORITY and the byte cap.
        if (!devicesForExpeditedInbalance.isEmpty()) {
            settings.setMaxBytesToMove(maxBytesToMove);
            MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor =
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICES)
                .setTaskPriority(ScheduledTask.MAX_PRIORITY.get())
                .setRebalanceSettings(settings)
                .addAllRestrictToDevices(devicesForExpeditedInbalance)
                .build();

            String description = String.format(
                "REBALANCE on tags %s for %d devices under expedited procedure",
                tags.getPrimaryTags(), devicesForExpeditedInbalance.size());
            out.add(new ScheduledTask(taskDescriptor, description));

            logFormat(
                    "Starting expedited rebalance task on tags %s: min: %.2f%%, " +
                    "width: %.2f%%, max: %.2f%%",
                    tags.getPrimaryTags(), minUsage * 100f, keepUsageWithinBandFraction * 100f, maxUsage * 100f);
            return true;
        }
        // Reached only when there is no expedited device. A balanced group yields no normal task,
        // even if some devices passed the upper boundary.
        if (isBalanced) {
            // No work to do.
            log(String.format(
                    "Devices with tags %s are balanced: min: %.2f%%, width: %.2f%%, max: %.2f%%",
                    tags.getPrimaryTags(), minUsage * 100f, keepUsageWithinBandFraction * 100f, maxUsage * 100f));
            return false;
        }

        if (!devicesForNormalInbalance.isEmpty()) {
            // The normal task carries no byte cap and runs at the default priority.
            settings.clearMaxBytesToMove();
            MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor =
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICES)
                .setTaskPriority(priority)
                .setRebalanceSettings(settings)
                .addAllRestrictToDevices(devicesForNormalInbalance)
                .build();

            String details = String.format(
                "REBALANCE on tags %s for %d devices", tags.getPrimaryTags(), devicesForNormalInbalance.size());
            out.add(new ScheduledTask(taskDescriptor, details));
            logFormat(
                    "Starting normal rebalance task on tags %s: " +
                    "min: %.2f%%, width: %.2f%%, max: %.2f%%",
                    tags.getPrimaryTags(), minUsage * 100f, keepUsageWithinBandFraction * 100f, maxUsage * 100f);
            return true;
        }
        // Returning false lets evaluate try the next tag group.
        return false;
    }

    /**
     * Why the device gets no rebalance task now, null if it may: a running task, or a last
     * rebalance that ended within the retry period (the short expedited grace period for
     * expedited devices).
     */
    private String describeCheck(AbstractDevice device, boolean expedited) {
        String running = device.getPresubmitMessage(planner);
        if (!Strings.isNullOrEmpty(running)) {
            return running;
        }
        MaintenanceTask last = device.getTask(MAINTENANCEDATAMODEL$TaskType.REBALANCE_DATA_DEVICE);
        // When there is no earlier rebalance task, or the last one has not terminated, no wait
        // period applies here.
        if (last == null || !last.isTerminated()) {
            return null;
        }
        // Expedited devices wait EXPEDITED_GRACE_PERIOD; other devices wait the failure or success
        // retry period, chosen by the last task's outcome. For example, an expedited device whose
        // last task ended at 1,000,000 ms is blocked while now is below 1,300,000 ms.
        long waitMs = expedited ? EXPEDITED_GRACE_PERIOD.getInMs()
                : TaskReport.isFailed(last) ? retryFailureMs : retrySuccessMs;
        if (last.getEndTimestampMs() + waitMs > planner.getNow()) {
            return String.format("Device %d was rebalanced by task %s recently", device.getDeviceId(), last.getKey());
        }
        return null;
    }

    /**
     * Both arguments arrive as float, so long byte counts are widened before dividing, and the
     * result is rounded to four decimals.
     */
    private static float fractionOf(float part, float total) {
        return roundFraction(part / total);
    }

    private static float roundFraction(float fraction) {
        // Rounds to four decimals: 0.123456 becomes 1234.56, which rounds to 1235 and returns
        // 0.1235.
        return (float) Math.round(fraction * 10000) / 10000f;
    }

    /**
     * Keeps the boundaries within 0 to 1 after the safety band is added or subtracted.
     */
    private static float clampFraction(float fraction) {
        return Math.min(1f, Math.max(0f, fraction));
    }
}
