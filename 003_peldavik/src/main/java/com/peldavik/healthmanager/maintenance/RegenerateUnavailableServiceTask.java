/*
 * Given a run time, the system state and the health-manager config, picks online devices that have
 * been unavailable past a grace period and still hold unusable non-directory content. It returns
 * one REGENERATE_DEVICE task restricted to those devices, plus a decision per device setting its
 * status to REGENERATE. createTask reads the policy, rejects a disabled policy or a non-positive
 * grace period, resolves the task limit and hands off to createRegenerateTask, which scans the
 * devices. A PresubmitCheck built once in the constructor is stamped with the run time before each
 * scan and lets each device reject its own inclusion with a message. Devices already offline or
 * regenerating use up the limit, so fewer new regenerations are scheduled while others are
 * inaccessible.
 */
package com.peldavik.healthmanager.maintenance;

import java.util.Collections;

import java.util.EnumSet;

import java.util.Set;

import com.google.common.base.Strings;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceContentInfo;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.server.healthmanager.decision.DeviceDecision;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.maintenance.tasks.TaskGenerators;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.DIRDATAMODEL$StorageDevice$Status;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RegenerateUnavailableServicePolicy;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.util.DurationFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Schedules regeneration of devices that stayed unavailable for longer than a configured grace period.
 */
public class RegenerateUnavailableServiceTask extends HealthPolicyTask {
    /** Devices in these statuses hold data nobody can read until it is regenerated. */
    private static final Set<DIRDATAMODEL$StorageDevice$Status> inaccessibleStatuses = Collections.unmodifiableSet(
            EnumSet.of(DIRDATAMODEL$StorageDevice$Status.OFFLINE, DIRDATAMODEL$StorageDevice$Status.REGENERATE));


    private static final String TASK_NAME = "RegenerateUnavailableService";

    /**
     * Used when the policy does not set a positive task limit. The limit is reduced by the
     * number of devices that are already inaccessible.
     */
    private static final int DEFAULT_MAX_TASKS = 1;

    /**
     * Shared by every call; createRegenerateTask sets its time before any device consults it
     * through getPresubmitMessage.
     */
    private final PresubmitCheck task;
    private final int taskPriority = ScheduledTask.DEFAULT_PRIORITY.get();

    public RegenerateUnavailableServiceTask() {
        // Built for the task types that support REGENERATE_DEVICE, with the same priority later
        // put into the scheduled task descriptor.
        task = new PresubmitCheck(TaskGenerators.supportedTypesOf(MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE), taskPriority);
    }

    @Override
    public String getTaskName() {
        return TASK_NAME;
    }

    @Override
    public HealthDecision createTask(long executionTimeMs,
                                     SystemState systemState,
                                     PlacementHealth placementHealth,
                                     GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {

        GLOBALCONFIGURATION$SystemConfiguration$RegenerateUnavailableServicePolicy p = config.getRegenerateUnavailableServicePolicy();
        if (!p.getEnable()) {
            log("--> Skipped: Disabled");
            return null;
        }

        // Converts seconds to milliseconds in long arithmetic, e.g. 600 s becomes 600000 ms; zero
        // or a negative value is rejected just below.
        long unavailableGracePeriodMs = p.getUnavailableGracePeriodS() * 1_000L;
        if (unavailableGracePeriodMs <= 0) {
            log("--> Skipped: Invalid unavailability grace period of " + p.getUnavailableGracePeriodS() + "s");
            return null;
        }

        // A limit of zero or less falls back to DEFAULT_MAX_TASKS, i.e. 1.
        int maxTasks = p.getLimitMaxTasks() > 0 ? p.getLimitMaxTasks() : DEFAULT_MAX_TASKS;
        return createRegenerateTask(executionTimeMs, systemState, unavailableGracePeriodMs, maxTasks);
    }

    HealthDecision createRegenerateTask(long executionTimeMs, SystemState systemState, long unavailableGracePeriodMs,
                                        int maxTaskCount) {
        // Must run before the loop so the presubmit checks judge devices against this run's time
        // rather than a previous one.
        task.setNow(executionTimeMs);
        Collection<Long> idsToRegenerate = new ArrayList<>();
        int nInaccessible = 0;
        // Empty devices are skipped before counting, so they neither use up task slots nor get
        // selected.
        for (AbstractDevice device : systemState.getDevices()) {
            if (device.isEmpty()) {
                continue;
            }
            // Counted before the online filter below, so offline and regenerating devices reduce
            // the limit even though they are never selected.
            if (inaccessibleStatuses.contains(device.getDeviceStatus())) {
                nInaccessible++;
            }

            // Only ONLINE devices that are not dir-only and whose last-available time is older
            // than the grace period remain candidates.
            if (device.getDeviceStatus() != DIRDATAMODEL$StorageDevice$Status.ONLINE || device.isDirOnly() || !isUnavailableLongEnough(device, executionTimeMs, unavailableGracePeriodMs)) {
                continue;
            }
            boolean regenerationRequired = false;
            // The device qualifies if any of its contents other than DIR_DEVICE is unusable;
            // unusable DIR_DEVICE content alone never triggers regeneration.
            for (DeviceContentInfo c : device.getContents()) {
                if (!c.isUsable() && c.getContentType() != DIRDATAMODEL$DeviceContent$ContentType.DIR_DEVICE) {
                    regenerationRequired = true;
                }
            }
            if (!regenerationRequired) {
                continue;
            }

            // A null or empty message means the check passed; otherwise the reason is logged and
            // the device is left out.
            String presubmitCheckMessage = device.getPresubmitMessage(task);
            if (Strings.isNullOrEmpty(presubmitCheckMessage)) {
                idsToRegenerate.add(device.getDeviceId());
            } else {
                log(presubmitCheckMessage);
            }
        }

        if (idsToRegenerate.isEmpty()) {
            log("--> Skipped: No unavailable device regenerate required");
            return null;
        }

        // Example: a limit of 3 with 1 device offline leaves 2 slots; with the default limit of 1,
        // any inaccessible device leaves none.
        int availableSlots = maxTaskCount - nInaccessible;
        if (availableSlots <= 0) {
            log("--> Skipped: Too many devices already inaccessible");
            return null;
        }

        // Trim collection if needed
        if (idsToRegenerate.size() > availableSlots) {
            // Keeps the first availableSlots ids in scan order; the cast holds because
            // idsToRegenerate is still the ArrayList created above.
            Collection<Long> trimmedIds = new ArrayList<>(availableSlots);
            for (int i = 0; i < availableSlots; i++) {
                trimmedIds.add(((List<Long>) idsToRegenerate).get(i));
            }
            idsToRegenerate = trimmedIds;
        }

        // The same text is used for the scheduled task and for every device decision.
        String description = "The device was unavailable for longer than " + DurationFormat.formatDuration(unavailableGracePeriodMs);
        ScheduledTask scheduledTask = new ScheduledTask(
                MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                        .setTaskType(MAINTENANCEDATAMODEL$TaskType.REGENERATE_DEVICE)
                        .setTaskPriority(taskPriority)
                        .addAllRestrictToDevices(idsToRegenerate)
                        .build(),
                description);

        // One decision per scheduled id, so the task's device restriction and the status changes
        // cover the same devices.
        Collection<DeviceDecision> decisions = new ArrayList<>(idsToRegenerate.size());
        for (long id : idsToRegenerate) {
            decisions.add(new DeviceDecision(id, DIRDATAMODEL$StorageDevice$Status.REGENERATE, description));
        }
        return new HealthDecision(TASK_NAME, scheduledTask, decisions);
    }

    private static boolean isUnavailableLongEnough(final AbstractDevice device, final long executionTimeMs,
            final long minimumUnavailableTimeMs) {
        // A last-available time of zero or less never qualifies; example: last available at 1000
        // ms with a 600000 ms grace period qualifies only once the run time exceeds 601000 ms.
        return device.getLastDeviceAvailableMs() > 0 && device.getLastDeviceAvailableMs() + minimumUnavailableTimeMs < executionTimeMs;
    }
}
