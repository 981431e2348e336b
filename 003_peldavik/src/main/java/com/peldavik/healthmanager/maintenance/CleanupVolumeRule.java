/*
 * Schedules one cleanup task for writable volumes whose last cleanup is older than a fixed
 * interval. Only the policy's enable flag comes from the configuration; the interval comes from
 * the cleanupInterval constant. planCleanup selects the due volumes, then refuses to schedule
 * anything when an online metadata service reports a version that cannot be parsed or is older
 * than 3.16. volumesWithCleanupDue is written during evaluation and read by reportStatus.
 * updateLastCleanup copies into the volume the end time of a cleanup task that neither failed nor
 * was canceled.
 */
package com.peldavik.healthmanager.maintenance;

import com.google.common.base.Strings;
import com.peldavik.instrumentation.Version;
import com.peldavik.constants.TimeConstant;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.d.model.DeviceService;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.maintenance.report.TaskReport;
import com.peldavik.proto.DIRDATAMODEL$NetworkServiceRegistration$ServiceType;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$CleanupPolicy;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.util.DurationFormat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class CleanupVolumeRule extends HealthPolicyTask {
    /**
     * Lowest metadata service version allowed when a volume cleanup is scheduled; planCleanup
     * compares every online metadata service against it.
     */
    private final static Version minMetadataVersion = new Version(3, 16);

    private final static String cleanupVolumeName = "CleanupVolume";

    /**
     * The default is 30 days, which getInMs gives as 2,592,000,000 ms. evaluate calls getInMs on
     * each run.
     */
    public static final TimeConstant cleanupInterval
        = new TimeConstant("healthManager.cleanupVolume.interval", 30, TimeUnit.DAYS);

    private static final Comparator<Volume> volumeCleanupOrder = new VolumeCleanupOrder();

    /**
     * Presubmit check for CLEANUP_VOLUME at the cleanup priority, built once; planCleanup sets its
     * time before volumes query it.
     */
    private final PresubmitCheck volumeScheduler;
    private final int taskPriority = ScheduledTask.CLEANUP_PRIORITY.get();

    /**
     * Number of due volumes found in the last planCleanup run. It is reset to zero only for a
     * disabled policy or a non-positive interval.
     */
    private int volumesWithCleanupDue;

    public CleanupVolumeRule() {
        volumeScheduler = new PresubmitCheck(MAINTENANCEDATAMODEL$TaskType.CLEANUP_VOLUME, taskPriority)
            .init();
    }

    @Override
    public String getName() {
        return cleanupVolumeName;
    }

    @Override
    public void reportStatus(Collection devices,
                             Collection types,
                             HEALTHMANAGER$HealthManagerStatus$Builder healthManagerStatusBuilder) {
        healthManagerStatusBuilder.setVolumesWithCleanupDue(volumesWithCleanupDue);
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state,
                                   PlacementHealth placementHealth,
                                   GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        GLOBALCONFIGURATION$SystemConfiguration$CleanupPolicy policy =
            config.getCleanupPolicy();

        if (!policy.getEnable()) {
            volumesWithCleanupDue = 0;
            log("--> Skipped: Disabled");
            return null;
        }

        long maxAge = cleanupInterval.getInMs();
        // A zero or negative interval skips the rule and clears the due count.
        if (maxAge <= 0) {
            log("--> Skipped: Invalid interval of " + cleanupInterval.getInS() + "s");
            volumesWithCleanupDue = 0;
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

    HealthDecision planCleanup(long now, SystemState systemState, long maxAge) {
        volumeScheduler.setNow(now);

        List<Volume> alerting = new ArrayList<>();

        // Read-only volumes are never considered, here or in updateLastCleanup.
        for (Volume volume : systemState.getVolumes()) {
            if (volume.isReadOnly()) {
                continue;
            }

            // Uses the later of the stored time and the current task's end time, and the volume is
            // due when that is strictly older than maxAge. For example, with the 30-day default a
            // volume last cleaned at 0 is due once now exceeds 2,592,000,000.
            long latestCleanup = Math.max(volume.getLastCleanupMs(),
                                          lastCleanupTime(volume));
            if (latestCleanup + maxAge < now) {
                String whyNot = volume.getPresubmitMessage(volumeScheduler);
                if (!Strings.isNullOrEmpty(whyNot)) {
                    log(whyNot);
                    continue;
                }

                alerting.add(volume);
            }
        }

        // Set before the metadata version check, so the reported count stays non-zero even when
        // that check returns null.
        volumesWithCleanupDue = alerting.size();
        if (alerting.isEmpty()) {
            return null;
        }

        // All live metadata services must be recent enough to run a volume cleanup
        for (DeviceService srv : systemState.getServices()) {
            if (srv.getServiceType() != DIRDATAMODEL$NetworkServiceRegistration$ServiceType.METADATA_SERVICE) {
                continue;
            }

            // A service counts as online unless it is marked down and has no address reachable
            // within reachabilityTimeout; services that are not online do not block the cleanup.
            boolean online = !srv.isDown() || !srv.getReachableAddresses(reachabilityTimeout).isEmpty();
            if (!online) {
                continue;
            }

            Version version = Version.parse(srv.getReleaseVersion());

            // A single unparsable or outdated version aborts the whole plan, and no partial task
            // is built.
            if (version == null) {
                logFormat("--> Skipped: Metadata service %s(%s) has irregular version %s",
                  srv.getHostname(), srv.getUuid(), srv.getReleaseVersion());
                return null;
            }

            if (version.isOlderThan(minMetadataVersion)) {
                logFormat("--> Skipped: Metadata service %s(%s) has outdated version %s",
                  srv.getHostname(), srv.getUuid(), srv.getReleaseVersion());
                return null;
            }
        }

        // Orders volumes by oldest stored getLastCleanupMs first.
        alerting.sort(volumeCleanupOrder);

        // Prepare the cleanup task
        MAINTENANCEDATAMODEL$TaskDescriptor$Builder taskBuilder = MAINTENANCEDATAMODEL$TaskDescriptor
            .newBuilder()
            .setTaskType(MAINTENANCEDATAMODEL$TaskType.CLEANUP)
            .setTaskPriority(taskPriority);

        for (Volume volume : alerting) {
            taskBuilder.addRestrictToVolumes(volume.getUuid());
        }

        String taskDescription = String.format("CLEANUP for %d volumes; " +
                                                       "time since last cleanup exceeds %s",
                                               alerting.size(),
                                               DurationFormat.formatDuration(maxAge));

        return new HealthDecision(cleanupVolumeName,
                                  new ScheduledTask(taskBuilder.build(),
                                                    taskDescription));
    }

    /**
     * Writes only positive times, so a missing, failed or canceled CLEANUP_VOLUME task leaves the
     * stored time unchanged.
     */
    @Override
    public void updateLastCleanup(MutableVolume mutableVolume) {
        if (mutableVolume.isReadOnly()) {
            return;
        }

        long latestCleanup = lastCleanupTime(mutableVolume);
        if (latestCleanup > 0) {
            mutableVolume.setLastCleanupMs(latestCleanup);
        }
    }

    /**
     * Returns 0 when there is no CLEANUP_VOLUME task or it failed or was canceled; otherwise it
     * returns the task's end timestamp.
     */
    private long lastCleanupTime(Volume volume) {
        MaintenanceTask cleanupTask = volume.getTask(MAINTENANCEDATAMODEL$TaskType.CLEANUP_VOLUME);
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
