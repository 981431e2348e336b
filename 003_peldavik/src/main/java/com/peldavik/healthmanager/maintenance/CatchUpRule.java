/*
 * Decides when devices need catch-up maintenance tasks and reports how far behind they are. For
 * each device, it takes the content types returned by getOnlineContentTypes and removes any type
 * whose catch-up task the device already has; what is left decides whether the device is due.
 * reportStatus and evaluate apply the same filter: the first publishes counts, a gauge and health
 * reasons, and the second builds a decision. evaluate collects each due device with its remaining
 * types and the earliest unavailable time, and buildDecision groups them into up to three tasks.
 * recordFinishedTasks marks content available once a matching catch-up task has finished.
 */
package com.peldavik.healthmanager.maintenance;

import com.peldavik.instrumentation.metrics.Gauge;
import com.peldavik.proto.DIRDATAMODEL$DeviceContent$ContentType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CatchUpSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.Metrics$MetricDescription$Unit;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.d.model.AbstractDevice;
import com.peldavik.d.model.DeviceContentEntry;
import com.peldavik.d.model.DeviceEditor;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.SystemState;
import com.peldavik.util.DurationFormat;
import com.peldavik.util.IsoTimestamp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class CatchUpRule extends HealthPolicyTask {

    /**
     * Static, so every instance sets and clears the same gauge; it holds the largest
     * getLongestUnavailableMs seen in the last reportStatus call, or 0 when no device had pending
     * types.
     */
    private static final Gauge longestDueMetric =
        new Gauge("/health_manager/catchup_longest_due", Metrics$MetricDescription$Unit.MILLISECONDS,
                  "For how long is the device with the longest catch-up period due");
    private static final String catchUpName = "CatchUp";
    /**
     * The format arguments are the formatted longest period and the device id list as printed by
     * its toString, for example [4, 12].
     */
    private static final String catchUpBusyMessage =
        "Devices are being updated by a CATCH-UP task (longest period %s). " +
        "Please wait for it to finish. %s";
    private static final String catchUpDueMessage =
        "Devices require a CATCH-UP task (longest period %s). " +
        "Please schedule one. %s";
    /**
     * Read once when the rule is constructed and kept as an int, so every task this instance
     * builds uses that value.
     */
    private final int taskPriority = ScheduledTask.CATCH_UP_PRIORITY.get();

    @Override
    public String getName() {
        return catchUpName;
    }

    @Override
    public void reportStatus(Collection devices,
                             Collection types,
                             HEALTHMANAGER$HealthManagerStatus$Builder healthManagerStatusBuilder) {
        // Both start as Collections.emptyList(), which rejects add. Each is swapped for an
        // ArrayList before its first add, and isEmpty is false after that add, so the swap happens
        // at most once per list.
        Collection<Long> busyDevices = Collections.emptyList();
        Collection<Long> dueDevices = Collections.emptyList();
        long longestDue = 0;

        // Longest due device
        for (AbstractDevice device : (Collection<AbstractDevice>) devices) {
            Collection<DIRDATAMODEL$DeviceContent$ContentType> pendingTypes = device.getOnlineContentTypes();

            // Skip if all content is online
            if (pendingTypes.isEmpty()) {
                continue;
            }

            // Counted for every device with pending types, busy ones included, so the gauge and
            // the period in both messages also cover devices already being caught up. The assert
            // only runs with assertions enabled.
            long unavailable = device.getLongestUnavailableMs();
            assert unavailable > 0 : device;
            longestDue = Math.max(longestDue, unavailable);

            // Skip if a catchup task is already running
            if (device.hasTask(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA_DEVICE)) {
                pendingTypes.remove(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE);
            }
            if (device.hasTask(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE)) {
                pendingTypes.remove(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE);
            }

            // A device whose pending types all already have a catch-up task is busy; any remaining
            // type makes it due.
            if (pendingTypes.isEmpty()) {
                if (busyDevices.isEmpty()) {
                    busyDevices = new ArrayList<>();
                }
                busyDevices.add(device.getDeviceId());
            } else {
                if (dueDevices.isEmpty()) {
                    dueDevices = new ArrayList<>();
                }
                dueDevices.add(device.getDeviceId());
            }

        }

        longestDueMetric.set(longestDue);

        // Milliseconds are truncated to whole seconds before formatting, for example 90,500 ms
        // becomes 90 s.
        String longestDueStr = DurationFormat.formatSeconds(longestDue / 1000L);
        // Only due devices are counted here; busy devices appear only in a health reason. Both
        // reasons are added in one call when some devices are busy and others are due.
        healthManagerStatusBuilder.setDevicesWithCatchupDue(dueDevices.size());
        if (!busyDevices.isEmpty()) {
            healthManagerStatusBuilder.addSystemHealthReason(String.format(catchUpBusyMessage, longestDueStr, busyDevices));
        }
        if (!dueDevices.isEmpty()) {
            healthManagerStatusBuilder.addSystemHealthReason(String.format(catchUpDueMessage, longestDueStr, dueDevices));
        }
    }

    @Override
    public HealthDecision evaluate(long now, SystemState systemState,
                                   PlacementHealth placementHealth,
                                   GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        // A disabled catch-up policy returns null, so no devices are examined and no tasks are
        // built.
        if (!config.getCatchupPolicy().getEnable()) {
            log("--> Skipped: Disabled");
            return null;
        }

        // Starts at Long.MAX_VALUE so the first due device sets it through Math.min. It keeps that
        // value only when no device is due, and in that case the method returns before using it.
        long downtimeBeginTimeMs = Long.MAX_VALUE;
        Map<Long, EnumSet<DIRDATAMODEL$DeviceContent$ContentType>> devices = new HashMap<>();

        // Find devices with offline content
        for (AbstractDevice device : systemState.getDevices()) {
            // Same filter as reportStatus: types that already have a catch-up task are dropped, so
            // only the rest are scheduled.
            Collection<DIRDATAMODEL$DeviceContent$ContentType> toBeUpdatedTypes = device.getOnlineContentTypes();

            // Skip if all content is online
            if (toBeUpdatedTypes.isEmpty()) {
                continue;
            }

            // Skip if a catchup task is already running
            if (device.hasTask(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA_DEVICE)) {
                toBeUpdatedTypes.remove(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE);
            }
            if (device.hasTask(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE)) {
                toBeUpdatedTypes.remove(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE);
            }

            // Skip if all to-be-updated content is already being updated
            if (toBeUpdatedTypes.isEmpty()) {
                continue;
            }

            // The collection is non-empty here, which EnumSet.copyOf needs when given a plain
            // Collection (it throws IllegalArgumentException on an empty one). The copy keeps the
            // map separate from the collection returned by the device.
            devices.put(device.getDeviceId(), EnumSet.copyOf(toBeUpdatedTypes));

            // The earliest value across all due devices wins, for example devices reporting 5,000
            // and 3,000 leave downtimeBeginTimeMs at 3,000.
            long earliestUnavailable = device.getEarliestAvailableMs(toBeUpdatedTypes);
            downtimeBeginTimeMs = Math.min(downtimeBeginTimeMs, earliestUnavailable);
        }

        if (devices.isEmpty()) {
            log("--> Skipped: No new catch up tasks required");
            return null;
        }

        HealthDecision decision = buildDecision(devices, downtimeBeginTimeMs);
        log("--> Decision: " + decision);
        return decision;
    }

    @Override
    public void recordFinishedTasks(DeviceEditor deviceEditor) {
        // Data and metadata are handled independently. Each call does nothing unless its task
        // exists, is FINISHED, and the device has a content entry of that type.
        recordDataDeviceCatchUp(deviceEditor);
        recordMetadataDeviceCatchUp(deviceEditor);
    }

    private void recordDataDeviceCatchUp(DeviceEditor deviceEditor) {
        MaintenanceTask catchupTask = deviceEditor.getTask(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA_DEVICE);
        if (catchupTask == null) {
            return;
        }

        if (catchupTask.getTaskState() != MAINTENANCEDATAMODEL$TaskState$State.FINISHED) {
            return;
        }

        DeviceContentEntry contentRecord = deviceEditor.getContent(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE);
        if (contentRecord == null) {
            return;
        }

        // The content is marked available as of the task's end timestamp, not the current time.
        contentRecord.markContentAvailable(catchupTask.getEndTimestampMs());
    }

    private void recordMetadataDeviceCatchUp(DeviceEditor deviceEditor) {
        MaintenanceTask catchupTask = deviceEditor.getTask(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA_DEVICE);
        if (catchupTask == null) {
            return;
        }

        if (catchupTask.getTaskState() != MAINTENANCEDATAMODEL$TaskState$State.FINISHED) {
            return;
        }

        DeviceContentEntry contentRecord = deviceEditor.getContent(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE);
        if (contentRecord == null) {
            return;
        }

        // Same rule as the data path, applied to the metadata task and the metadata content entry.
        contentRecord.markContentAvailable(catchupTask.getEndTimestampMs());
    }

    /**
     * Called only from evaluate with a non-empty map, so at least one task is built. Every task
     * carries the single downtimeBeginTime, the earliest across all devices in the map.
     */
    private HealthDecision buildDecision(Map<Long, EnumSet<DIRDATAMODEL$DeviceContent$ContentType>> outdated,
                                         long downtimeBeginTime) {
        // Sort devices to content type
        Collection<Long> needsData = new ArrayList<>();
        Collection<Long> needsMetadata = new ArrayList<>();
        Collection<Long> needsBoth = new ArrayList<>();

        for (Map.Entry<Long, EnumSet<DIRDATAMODEL$DeviceContent$ContentType>> entry : outdated.entrySet()) {
            assert !entry.getValue().isEmpty();
            // More than one remaining type counts as both. For example, device 7 with
            // {DATA_DEVICE, METADATA_DEVICE} goes to needsBoth, and device 9 with {DATA_DEVICE}
            // goes to needsData.
            if (entry.getValue().size() > 1) {
                // Both types
                needsBoth.add(entry.getKey());
            } else if (entry.getValue().contains(DIRDATAMODEL$DeviceContent$ContentType.DATA_DEVICE)) {
                needsData.add(entry.getKey());
            } else {
                assert entry.getValue().contains(DIRDATAMODEL$DeviceContent$ContentType.METADATA_DEVICE);
                needsMetadata.add(entry.getKey());
            }
        }

        // Construct type-specific tasks

        // Make shared properties
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder prototype =
            MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
            .setTaskPriority(taskPriority)
            .setCatchUpSettings(
                MAINTENANCEDATAMODEL$CatchUpSettings.newBuilder()
                .setDowntimeBeginTimestampMs(downtimeBeginTime));

        // At most three tasks: one for each group that has devices.
        Collection<ScheduledTask> decisions = new ArrayList<>(3);

        // Catch up both
        if (!needsBoth.isEmpty()) {
            // One builder is reused for every task. setTaskType overwrites the previous type, but
            // the device list would otherwise accumulate, so each task first calls
            // clearRestrictToDevices.
            decisions.add(new ScheduledTask(
                                  prototype.setTaskType(MAINTENANCEDATAMODEL$TaskType.CATCH_UP)
                                  .clearRestrictToDevices()
                                  .addAllRestrictToDevices(needsBoth)
                                  .build(),
                                  String.format("CATCH_UP %d devices; unavailable since %s",
                                                needsBoth.size(),
                                                IsoTimestamp.getIsoTimestampWithSeconds(downtimeBeginTime))
                ));
        }

        // Catch up data
        if (!needsData.isEmpty()) {
            decisions.add(new ScheduledTask(
                                  prototype.setTaskType(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_DATA)
                                  .clearRestrictToDevices()
                                  .addAllRestrictToDevices(needsData)
                                  .build(),
                                  String.format("CATCH UP %d data devices; unavailable since %s",
                                                needsData.size(),
                                                IsoTimestamp.getIsoTimestampWithSeconds(downtimeBeginTime))
                ));
        }

        // Catch up metadata
        if (!needsMetadata.isEmpty()) {
            decisions.add(new ScheduledTask(
                                  prototype.setTaskType(MAINTENANCEDATAMODEL$TaskType.CATCH_UP_METADATA)
                                  .clearRestrictToDevices()
                                  .addAllRestrictToDevices(needsMetadata)
                                  .build(),
                                  String.format("CATCH UP %d metadata devices; unavailable since %s",
                                                needsMetadata.size(),
                                                IsoTimestamp.getIsoTimestampWithSeconds(downtimeBeginTime))
                ));
        }

        // The decision holds the tasks in the order both, data, metadata, with empty groups
        // skipped.
        return new HealthDecision(catchUpName,
                                  decisions.toArray(new ScheduledTask[decisions.size()]));
    }

    @Override
    public void resetMetrics() {
        // Clears the shared gauge that reportStatus sets.
        longestDueMetric.clear();
    }
}
