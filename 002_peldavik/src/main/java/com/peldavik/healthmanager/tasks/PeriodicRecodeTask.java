/*
 * Plans one batched recode task that covers every volume that is due. evaluate reads the recode
 * policy, turns its interval into milliseconds and passes it to buildCopyTask. buildCopyTask
 * filters volumes by tiering, inode count, exclusion, age, time since the last recode and the
 * planner's presubmit check, then builds one COPY_FILES_BATCH descriptor with a job per volume
 * that copies the volume onto itself. updateLastCleanup stores the end time of a volume's last
 * successful recode, as read by getLastRecodeEndMs, as that volume's last periodic recode time.
 * The shared planner must get its clock from setNow before any volume is checked against it.
 */
package com.peldavik.healthmanager.tasks;

import com.google.common.base.Strings;
import com.peldavik.common.copy.CopyJobs;
import com.peldavik.common.copy.JobType;
import com.peldavik.d.model.MaintenanceTask;
import com.peldavik.d.model.MutableVolume;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;
import com.peldavik.healthmanager.maintenance.HealthPolicyTask;
import com.peldavik.maintenance.report.TaskReport;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$RecodePolicy;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location;
import com.peldavik.proto.MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskState$State;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.RPC$UserCredentials;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.util.SizeFormatter;

import java.util.ArrayList;
import java.util.List;

public class PeriodicRecodeTask extends HealthPolicyTask {
    private static final String TASK_NAME = "PeriodicRecode";
    static final RPC$UserCredentials ROOT_CREDENTIALS =
        RPC$UserCredentials.newBuilder()
            .setUsername("root").addGroups("root").setRole("SUPER_USER").build();

    /**
     * Presubmit checker for COPY_FILES at this task's priority; buildCopyTask sets its clock on
     * each pass.
     */
    private final PresubmitCheck planner;
    /**
     * Read once per instance; used both by the planner and as the priority of the built task
     * descriptor.
     */
    final int priority = ScheduledTask.DEFAULT_PRIORITY.get();

    public PeriodicRecodeTask() {
        this.planner = new PresubmitCheck(MAINTENANCEDATAMODEL$TaskType.COPY_FILES, priority);
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public HealthDecision evaluate(
            long nowMs, SystemState stateUpdate, PlacementHealth topology,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig config) {
        final GLOBALCONFIGURATION$SystemConfiguration$RecodePolicy policy = config.getRecodePolicy();
        if (!policy.getEnable()) {
            log("--> Skipped: Disabled");
            return null;
        }
        // 1000L keeps the product a long, so a large interval in seconds cannot overflow int; for
        // example, 86400 s becomes 86,400,000 ms. A zero or negative result means nothing is
        // planned.
        final long intervalMs = 1000L * policy.getIntervalS();
        if (intervalMs <= 0) {
            log("--> Skipped: Invalid interval of " + policy.getIntervalS() + "s");
            return null;
        }
        HealthDecision decision = buildCopyTask(nowMs, intervalMs, stateUpdate);
        if (decision == null) {
            log("--> Skipped: No periodic recode tasks required");
            return null;
        } else {
            log("--> Decision: " + decision);
            return decision;
        }
    }

    HealthDecision buildCopyTask(long nowMs, long intervalMs, SystemState stateUpdate) {
        planner.setNow(nowMs);
        List<String> volumeUuids = new ArrayList<>();
        for (Volume volume : stateUpdate.getVolumes()) {
            // Tiering, empty, deleted and excluded volumes are never recoded by this task.
            if (isTiering(volume) || volume.getInodeCount() == 0 || volume.isExcluded()) {
                continue;
            }

            // Do not run when volume is younger than interval
            if (volume.getCreationTimestampMs() + intervalMs >= nowMs) {
                continue;
            }

            // Do not run when last periodic or tiering recode time is younger than interval
            final long lastRecodeMs = Math.max(
                    volume.getLastPeriodicRecodeMs(), getLastRecodeEndMs(volume));
            // If the last periodic recode is at 1,000 and the last recode ended at 5,000, the
            // later value 5,000 counts. With a 3,600,000 ms interval the volume qualifies only
            // once now exceeds 3,605,000. The >= likewise rejects a volume exactly one interval
            // old in the age check above.
            if (lastRecodeMs + intervalMs >= nowMs) {
                continue;
            }

            // A non-empty message rejects only this volume; the scan goes on and the batch is
            // built from the remaining volumes.
            final String failure = volume.getPresubmitMessage(planner);
            if (!Strings.isNullOrEmpty(failure)) {
                log(failure);
                continue;
            }
            volumeUuids.add(volume.getUuid());
        }
        // Null tells evaluate that no volume qualifies.
        if (volumeUuids.isEmpty()) {
            return null;
        }

        // Each job copies a volume onto itself and is set not to fail on errors or on files
        // modified during the copy.
        MAINTENANCEDATAMODEL$CopyFilesSettings$Builder copySettings = MAINTENANCEDATAMODEL$CopyFilesSettings.newBuilder();
        for (String uuid : volumeUuids) {
            copySettings.addJob(MAINTENANCEDATAMODEL$CopyFilesSettings$Job.newBuilder()
                    .setSource(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location.newBuilder()
                            .setPeldavik(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik.newBuilder()
                                    .setVolume(uuid)))
                    .setDestination(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location.newBuilder()
                            .setPeldavik(MAINTENANCEDATAMODEL$CopyFilesSettings$Job$Location$Peldavik.newBuilder()
                                    .setVolume(uuid)))  // recode all files to same volume
                    .setDoNotFailOnAnyError(true)
                    .setDoNotFailOnModifiedFiles(true)
                    .build());
        }

        // One descriptor covers the whole batch and is restricted to exactly the qualifying
        // volumes.
        MAINTENANCEDATAMODEL$TaskDescriptor descriptor = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.COPY_FILES_BATCH)
                .setTaskPriority(priority)
                .addAllRestrictToVolumes(volumeUuids)
                .setCopyFilesSettings(copySettings)
                .build();
        // The reason text gives the interval in readable form through
        // SizeFormatter.formatDuration.
        ScheduledTask scheduledTask =
            new ScheduledTask(
                descriptor,
                "Time since last tiering RECODE exceeds " + SizeFormatter.formatDuration(intervalMs));

        return new HealthDecision(TASK_NAME, scheduledTask);
    }

    /** Records the end time of the last finished recode task on non-tiering volumes. */
    @Override
    public void updateLastCleanup(MutableVolume volume) {
        if (isTiering(volume)) {
            return;
        }
        final long lastRecodeMs = getLastRecodeEndMs(volume);
        // Only a positive end time is stored. A volume whose last COPY_FILES task is missing, is
        // not a recode, failed or was cancelled keeps its previous value.
        if (lastRecodeMs > 0) {
            volume.setLastPeriodicRecodeMs(lastRecodeMs);
        }
    }

    /** A volume that tiering has worked on is recoded by its tiering tasks. */
    private static boolean isTiering(Volume volume) {
        return volume.lastTieringMs() > 0;
    }

    /**
     * Returns 0 unless the volume's last COPY_FILES task has at least one job, its first job is a
     * RECODE, and the task neither failed nor was cancelled. Only job 0 decides the job type.
     */
    private long getLastRecodeEndMs(Volume volume) {
        MaintenanceTask last = volume.getTask(MAINTENANCEDATAMODEL$TaskType.COPY_FILES);
        if (last == null || last.getCopyFilesSettings().getJobCount() == 0) {
            return 0;
        }
        if (CopyJobs.getJobType(last.getCopyFilesSettings().getJob(0)) != JobType.RECODE) {
            return 0;
        }
        // Ignore error or cancelled
        if (TaskReport.isFailed(last)
            || last.getTaskState() == MAINTENANCEDATAMODEL$TaskState$State.CANCELED) {
            return 0;
        }
        return last.getEndTimestampMs();
    }
}
