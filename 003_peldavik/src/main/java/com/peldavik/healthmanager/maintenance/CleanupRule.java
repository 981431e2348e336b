/*
 * Schedules one cleanup task for data devices whose last cleanup is older than the configured
 * interval. evaluate checks the policy and converts the interval from seconds to milliseconds,
 * then planCleanup selects the due devices, orders them and packs them into a single task.
 * devicesWithCleanupDue is written during evaluation and read by reportStatus, so the status
 * reflects the most recent evaluation. recordFinishedTasks stores on the device the end time of a
 * cleanup task that neither failed nor was canceled, and later rounds read it back as the last
 * cleanup time.
 */
package com.peldavik.healthmanager.maintenance;

import com.google.common.base.Strings;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$CleanupPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.maintenance.report.TaskReport;
import com.peldavik.util.DurationFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

public class CleanupRule extends HealthPolicyTask {
    private static final String cleanupName = "Cleanup";
    private final int taskPriority = ScheduledTask.CLEANUP_PRIORITY.get();
    /**
     * Sorts by oldest stored cleanup time first, so the devices that have waited longest head the
     * task's device list.
     */
    private static final Comparator<AbstractDevice> cleanupOrder = new DeviceCleanupOrder();

    /**
     * Built once for CLEANUP_DATA_DEVICE at the cleanup priority; planCleanup sets its time on
     * each run before devices query it.
     */
    private final PresubmitCheck dataDeviceScheduler;

    /**
     * Number of devices found due in the last evaluation. It is zero after a disabled policy or an
     * invalid interval.
     */
    private int devicesWithCleanupDue;

    public CleanupRule() {
        dataDeviceScheduler = new PresubmitCheck(MAINTENANCEDATAMODEL$TaskType.CLEANUP_DATA_DEVICE, taskPriority)
            .init();
    }

    @Override
    public String getName() {
        return cleanupName;
    }

    @Override
    public void reportStatus(Collection devices,
                             Collection types,
                             HEALTHMANAGER$HealthManagerStatus$Builder healthManagerStatusBuilder) {
        healthManagerStatusBuilder.setDevicesWithCleanupDue(devicesWithCleanupDue);
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state,
                                   PlacementHealth placementHealth,
                                   GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        GLOBALCONFIGURATION$SystemConfiguration$CleanupPolicy policy =
            config.getCleanupPolicy();

        if (!policy.getEnable()) {
            devicesWithCleanupDue = 0;
            log("--> Skipped: Disabled");
            return null;
        }

        // Seconds are converted to milliseconds, for example an interval of 86,400 s gives
        // 86,400,000 ms. A zero or negative result is rejected below.
        long maxAge = policy.getIntervalS() * 1000L;

        if (maxAge <= 0) {
            log("--> Skipped: Invalid interval of " + policy.getIntervalS() + "s");
            devicesWithCleanupDue = 0;
            return null;
        }

        HealthDecision decision = planCleanup(now, state, maxAge);
        if (decision == null) {
            log("--> Skipped: No new cleanup tasks required");
            return null;
        }

        log("--> Decision: " + decision);

        return decision;
    }

    /**
     * Package-private and takes maxAge directly, so callers here bypass the enable and interval
     * checks in evaluate.
     */
    HealthDecision planCleanup(long now, SystemState systemState, long maxAge) {
        List<AbstractDevice> alerting = new ArrayList<>();

        dataDeviceScheduler.setNow(now);

        // Find devices missing cleanup
        for (AbstractDevice device : systemState.getDevices()) {
            if (!device.isContentOnline(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
                continue;
            }

            if (device.isDefective()) {
                continue;
            }

            // Takes the later of the stored time and the current task's end time, so a cleanup
            // task not yet recorded through recordFinishedTasks still counts.
            long latestCleanup = Math.max(device.getLastCleanupTimeMs(),
                                          lastCleanupTime(device));
            // A device is due only when its last cleanup is strictly older than maxAge. With a
            // last cleanup at 1,000 and maxAge 86,400,000, the device is due once now exceeds
            // 86,401,000. A device with 0 from both sources is due once now exceeds maxAge.
            if (latestCleanup + maxAge < now) {
                // A non-empty presubmit message keeps the device out of the task and out of
                // devicesWithCleanupDue.
                String whyNot = device.getPresubmitMessage(dataDeviceScheduler);
                if (!Strings.isNullOrEmpty(whyNot)) {
                    log(whyNot);
                    continue;
                }

                alerting.add(device);
            }
        }

        devicesWithCleanupDue = alerting.size();
        if (alerting.isEmpty()) {
            return null;
        }

        // The comparator uses only the stored getLastCleanupTimeMs, not the task end time used
        // above.
        alerting.sort(cleanupOrder);

        // Prepare the cleanup task
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder taskBuilder = MAINTENANCEDATAMODEL$TaskDescriptor
            .newBuilder()
            .setTaskType(MAINTENANCEDATAMODEL$TaskType.CLEANUP)
            .setTaskPriority(taskPriority);

        for (AbstractDevice device : alerting) {
            taskBuilder.addRestrictToDevices(device.getDeviceId());
        }

        String taskDescription = String.format("CLEANUP for %d data devices; " +
                                                       "time since last cleanup exceeds %s",
                                               alerting.size(),
                                               DurationFormat.formatDuration(maxAge));

        return new HealthDecision(cleanupName,
                                  new ScheduledTask(taskBuilder.build(),
                                                    taskDescription));
    }

    @Override
    public void recordFinishedTasks(DeviceEditor deviceEditor) {
        // Only positive times are written, so a missing, failed or canceled task leaves the stored
        // time unchanged.
        long latestCleanup = lastCleanupTime(deviceEditor);
        if (latestCleanup > 0) {
            deviceEditor.setLastCleanupTimeMs(latestCleanup);
        }
    }

    /**
     * Returns 0 when there is no CLEANUP_DATA_DEVICE task or it failed or was canceled; otherwise
     * it returns the task's end timestamp.
     */
    private long lastCleanupTime(AbstractDevice device) {
        MaintenanceTask cleanupTask = device.getTask(MAINTENANCEDATAMODEL$TaskType.CLEANUP_DATA_DEVICE);
        if (cleanupTask == null) {
            return 0;
        }

        if (TaskReport.isFailed(cleanupTask) ||
            (cleanupTask.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELED)) {
            return 0;
        }

        return cleanupTask.getEndTimestampMs();
    }
}
