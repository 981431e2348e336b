package com.peldavik.healthmanager.tasks;

import com.google.common.base.Strings;
import com.peldavik.constants.BytesConstant;
import com.peldavik.constants.DoubleConstant;
import com.peldavik.constants.TimeConstant;
import com.peldavik.proto.DIRDATAMODEL;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.server.healthmanager.planning.MaintenanceSettings;
import com.peldavik.server.healthmanager.planning.TaskPlan;
import com.peldavik.server.healthmanager.schedule.MaintenanceWindow;
import com.peldavik.devicehealth.ClusterState;
import com.peldavik.devicehealth.DeviceState;
import com.peldavik.devicehealth.DeviceTagGroup;
import com.peldavik.devicehealth.DeviceTopology;
import com.peldavik.devicehealth.StorageDevice;
import com.peldavik.devicehealth.TaskPlanner;
import com.peldavik.devicehealth.TierStats;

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
public class RebalanceDataDevicesTask extends HealthTask {
    private static final String TASK_NAME = "RebalanceDataDevices";

    /**
     * The cast comes before the shift because 50 << 30 overflows int; as a long it is 50 GiB, or
     * 53,687,091,200 bytes.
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

    private static final Collection<DIRDATAMODEL.StorageDevice.HardwareType> SSD_TYPES =
            Collections.unmodifiableSet(EnumSet.of(
                    DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK,
                    DIRDATAMODEL.StorageDevice.HardwareType.SOLID_STATE_DISK_NVME));
    /** If the usage fraction of a device reaches this threshold,
     *  an expedited rebalance is advised. */
    private static final DoubleConstant SSD_FILL_THRESHOLD = new DoubleConstant(
            "healthManager.rebalanceDataDevices.expeditedProcedureFillThreshold", 0.80);
    /**
     * This threshold is used for every device whose detected type is not in SSD_TYPES.
     */
    private static final DoubleConstant HDD_FILL_THRESHOLD = new DoubleConstant(
            "healthManager.rebalanceDataDevices.expeditedProcedureFillThreshold", 0.90);

    private final float safetyBandFraction;
    private final long maxBytesToMove;
    private final TaskPlanner planner;
    private final int priority;

    public RebalanceDataDevicesTask() {
        this.safetyBandFraction = (float) SAFETY_BAND_FRACTION.get();
        this.maxBytesToMove = EXPEDITED_MAX_BYTES.get();
        this.priority = MaintenanceSettings.DEFAULT_PRIORITY.get();
        this.planner = new TaskPlanner(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICE, priority);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public TaskPlan planTasks(
            long nowMs, ClusterState stateUpdate, DeviceTopology topology,
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        final GLOBALCONFIGURATION.SystemConfiguration.RebalanceDataPolicy policy = config.getRebalanceDataPolicy();
        if (!policy.getEnable()) {
            logMessage("--> Skipped: Disabled");
            return null;
        }

        // Width of the band within which device usage of a tag group is kept.
        final float desiredFreeMargin = policy.getKeepUsageWithinBandFraction();
        // The band must lie strictly between 0 and 1 and be at least twice the safety band, e.g. a
        // safety band of 0.005 requires at least 0.01. The log shows safetyBandFraction * 200,
        // which is the full safety width in percent.
        if (0f >= desiredFreeMargin || desiredFreeMargin >= 1f
                || desiredFreeMargin < (2.0f * safetyBandFraction)) {
            logMessage(
                    "--> Skipped: Invalid balancing band value of " + desiredFreeMargin * 100f
                    + "% [safety margin: " + safetyBandFraction * 200f + "%]");
            return null;
        }

        // Retry periods override the planner only when positive; zero keeps the planner's current
        // value.
        final long retrySuccessMs = 1000L * policy.getRetrySuccessfulPeriodS();
        if (retrySuccessMs > 0) {
            planner.setRetrySuccessfulPeriodMs(retrySuccessMs);
        }
        final long retryFailureMs = 1000L * policy.getRetryFailedPeriodS();
        if (retryFailureMs > 0) {
            planner.setRetryFailedPeriodMs(retryFailureMs);
        }
        // Must be set before any describeCheck call in addTagRebalanceTasks.
        planner.setNowMs(nowMs);

        // When true, only expedited rebalances are planned in this run.
        final boolean maintenanceWindow = policy.getRestrictToMaintenanceWindow()
                && MaintenanceWindow.isActive(config);

        final Collection<MaintenanceSettings> maintenance = new ArrayList<>();
        final List<DeviceTagGroup> tags = topology.getTagGroups();
        // A single tag group is used even if it has no tags. With several groups, at most one
        // group gets tasks per run.
        if (tags.size() == 1) {
            addTagRebalanceTasks(
                    topology, stateUpdate, tags.get(0), desiredFreeMargin, maintenance, maintenanceWindow);
        } else {
            for (DeviceTagGroup tag : tags) {
                // Skip the group of devices without tags.
                if (tag.getTags().isEmpty()) {
                    continue;
                }
                // Stop after the first tag group that got a rebalance task.
                if (addTagRebalanceTasks(
                        topology, stateUpdate, tag, desiredFreeMargin, maintenance, maintenanceWindow)) {
                    break;
                }
            }
        }

        if (maintenance.isEmpty()) {
            logMessage("--> Skipped: No data device rebalance necessary");
            return null;
        } else {
            TaskPlan decision = new TaskPlan(
                    TASK_NAME, maintenance.toArray(new MaintenanceSettings[maintenance.size()]));
            logMessage("--> Decision: " + decision);
            return decision;
        }
    }

    private boolean addTagRebalanceTasks(
            DeviceTopology topology, ClusterState stateUpdate, DeviceTagGroup tags,
            float keepUsageWithinBandFraction, Collection<MaintenanceSettings> out,
            boolean maintenanceWindow) {
        final TierStats stats = tags.statsByState.get(DeviceState.ONLINE_AVAILABLE);
        if (stats == null) {
            logMessage("No ONLINE and available devices for tags '" + tags.getTags() + "'");
            return false;
        }

        // At least two available devices are needed to move data between them.
        if (stats.deviceCount < 2) {
            logMessage("No rebalance advised for tags'" + tags.getTags() + ", not enough devices");
            return false;
        }

        final long currentTotalKeyRange = stats.usedBytes;
        final long totalKeyRangeInTier = stats.capacityBytes;

        final float minUsage = stats.minUsage;
        final float maxUsage = stats.maxUsage;
        // Balanced if all devices are below the band width, all are above 1 minus the band, or the
        // spread is under the band. For example, with a band of 0.1, min 0.40 and max 0.48 give a
        // spread of 0.08, so the group is balanced.
        final boolean isBalanced = ((maxUsage - keepUsageWithinBandFraction) < 0f)
                || ((minUsage + keepUsageWithinBandFraction) > 1f)
                || ((maxUsage - minUsage) < keepUsageWithinBandFraction);

        // Boundaries around the average usage of the tag group, widened by the safety band.
        final float usage = fractionOf(currentTotalKeyRange / 1073741824L, totalKeyRangeInTier / 1073741824L);
        // Usage uses whole GiB because both long divisions truncate before conversion to float.
        // For example, 600 of 1000 GiB gives usage 0.6, an upper boundary of 0.605 and a lower
        // boundary of 0.595. A capacity under 1 GiB gives 0/0, which rounds to 0.
        final float upperBoundarySourceFreeMargin =
                clampFraction(roundFraction(usage + safetyBandFraction));

        final float lowerBoundarySourceFreeMargin =
                clampFraction(roundFraction(usage - safetyBandFraction));

        // Holds after clamping as long as the safety band is positive.
        assert (upperBoundarySourceFreeMargin > lowerBoundarySourceFreeMargin);

        final Collection<Long> devicesForExpeditedInbalance = new ArrayList<>();
        final Collection<Long> devicesForNormalInbalance = new ArrayList<>();
        final BitSet deviceSet = tags.getDeviceIndices();
        for (int deviceIdx = deviceSet.nextSetBit(0); deviceIdx >= 0;
                deviceIdx = deviceSet.nextSetBit(deviceIdx + 1)) {
            final StorageDevice device = stateUpdate.getDevice(deviceIdx);
            // Only data devices are rebalanced
            if (!device.hasContent(DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE) ||
                !device.isContentEnabled(DIRDATAMODEL.DeviceContent.ContentType.DATA_DEVICE)) {
                continue;
            }
            if (device.isExcluded()) {
                continue;
            }
            final float deviceFraction = fractionOf(device.getUsedBytes(), device.getCapacityBytes());
            // Only devices above the upper boundary become sources.
            if (deviceFraction <= upperBoundarySourceFreeMargin) {
                continue;
            }
            // For example, at 0.85 usage an SSD is expedited but an HDD is not.
            final boolean expeditedInbalance = deviceFraction >=
                    (SSD_TYPES.contains(device.getDetectedDiskType())
                            ? SSD_FILL_THRESHOLD.get()
                            : HDD_FILL_THRESHOLD.get());
            long previousSuccessGraceMs = 0L;
            long previousFailureGraceMs = 0L;
            int previousPriority = 0;
            // The finally block restores the planner settings on every path, including each
            // continue, so the shortened grace periods and maximum priority never apply to later
            // devices.
            try {
                if (expeditedInbalance) {
                    previousSuccessGraceMs = planner.setSuccessGracePeriodMs(EXPEDITED_GRACE_PERIOD.getInMs());
                    previousFailureGraceMs = planner.setFailureGracePeriodMs(EXPEDITED_GRACE_PERIOD.getInMs());
                    previousPriority = planner.setPriority(MaintenanceSettings.MAX_PRIORITY.get());
                    logMessage("Device %d at %.2f%% usage. Expedited procedure advised.",
                            device.getDeviceId(), deviceFraction * 100f);
                } else if (maintenanceWindow) {
                    // Only expedited rebalancing is planned in this case.
                    continue;
                }
                // For expedited devices this check runs with the temporary grace periods and
                // maximum priority.
                String excuse = device.describeCheck(planner);
                if (!Strings.isNullOrEmpty(excuse)) {
                    logMessage(excuse);
                    continue;
                }
            } finally {
                if (expeditedInbalance) {
                    // Restore the planner's previous settings.
                    planner.setSuccessGracePeriodMs(previousSuccessGraceMs);
                    planner.setFailureGracePeriodMs(previousFailureGraceMs);
                    planner.setPriority(previousPriority);
                }
            }
            if (expeditedInbalance) {
                devicesForExpeditedInbalance.add(device.getDeviceId());
            } else {
                devicesForNormalInbalance.add(device.getDeviceId());
            }
        }

        MAINTENANCEDATAMODEL.RebalanceSettings.Builder settings =
            MAINTENANCEDATAMODEL.RebalanceSettings.newBuilder();
        // Usage boundaries become free-space boundaries: an upper usage of 0.605 gives a lower
        // free fraction of 0.395, and 0.595 gives 0.405.
        settings.setFreeSpaceLowerBoundaryFraction(roundFraction(1f - upperBoundarySourceFreeMargin));
        settings.setFreeSpaceUpperBoundaryFraction(roundFraction(1f - lowerBoundarySourceFreeMargin));

        // Expedited devices take precedence. A single task at maximum priority, capped at
        // maxBytesToMove, is planned, and this group's normal devices wait for a later run.
        if (!devicesForExpeditedInbalance.isEmpty()) {
            settings.setMaxBytesToMove(maxBytesToMove);
            MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor =
                MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICES)
                .setTaskPriority(MaintenanceSettings.MAX_PRIORITY.get())
                .setRebalanceSettings(settings)
                .addAllRestrictToDevices(devicesForExpeditedInbalance)
                .build();

            String description = String.format(
                "REBALANCE on tags %s for %d devices under expedited procedure",
                tags.getTags(), devicesForExpeditedInbalance.size());
            out.add(new MaintenanceSettings(taskDescriptor, description));

            logMessage(
                    "Starting expedited rebalance task on tags %s: min: %.2f%%, " +
                    "width: %.2f%%, max: %.2f%%",
                    tags.getTags(), minUsage * 100f, keepUsageWithinBandFraction * 100f, maxUsage * 100f);
            return true;
        }
        // Checked only after the expedited case, so an expedited task is planned even when the
        // group counts as balanced.
        if (isBalanced) {
            // No work to do.
            logMessage(String.format(
                    "Devices with tags %s are balanced: min: %.2f%%, width: %.2f%%, max: %.2f%%",
                    tags.getTags(), minUsage * 100f, keepUsageWithinBandFraction * 100f, maxUsage * 100f));
            return false;
        }

        // This list is always empty while the maintenance window flag is set.
        if (!devicesForNormalInbalance.isEmpty()) {
            // The normal task carries no byte limit.
            settings.clearMaxBytesToMove();
            MAINTENANCEDATAMODEL.TaskDescriptor taskDescriptor =
                MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.REBALANCE_DATA_DEVICES)
                .setTaskPriority(priority)
                .setRebalanceSettings(settings)
                .addAllRestrictToDevices(devicesForNormalInbalance)
                .build();

            String details = String.format(
                "REBALANCE on tags %s for %d devices", tags.getTags(), devicesForNormalInbalance.size());
            out.add(new MaintenanceSettings(taskDescriptor, details));
            logMessage(
                    "Starting normal rebalance task on tags %s: " +
                    "min: %.2f%%, width: %.2f%%, max: %.2f%%",
                    tags.getTags(), minUsage * 100f, keepUsageWithinBandFraction * 100f, maxUsage * 100f);
            return true;
        }
        // Returning false lets planTasks try the next tag group.
        return false;
    }

    /**
     * Float division: a zero total gives NaN or infinity before rounding.
     */
    private static float fractionOf(float part, float total) {
        return roundFraction(part / total);
    }

    private static float roundFraction(float fraction) {
        // Rounds to four decimal places, e.g. 0.60049 becomes 0.6005.
        return (float) Math.round(fraction * 10000) / 10000f;
    }

    private static float clampFraction(float fraction) {
        return Math.min(1f, Math.max(0f, fraction));
    }
}
