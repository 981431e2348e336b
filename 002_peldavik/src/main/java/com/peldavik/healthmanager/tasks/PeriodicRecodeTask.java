package com.peldavik.healthmanager.tasks;

import com.google.common.base.Strings;
import com.peldavik.common.copy.CopyJobs;
import com.peldavik.common.copy.JobType;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.HEALTHMANAGER;
import com.peldavik.proto.MAINTENANCEDATAMODEL;
import com.peldavik.proto.RPC;
import com.peldavik.server.healthmanager.planning.MaintenanceSettings;
import com.peldavik.server.healthmanager.planning.TaskPlan;
import com.peldavik.server.maintenance.TaskUtil;
import com.peldavik.devicehealth.CachedVolume;
import com.peldavik.devicehealth.ClusterState;
import com.peldavik.devicehealth.DeviceTopology;
import com.peldavik.devicehealth.MaintenanceTask;
import com.peldavik.devicehealth.StorageDevice;
import com.peldavik.devicehealth.TaskPlanner;
import com.peldavik.devicehealth.VolumeBase;
import com.peldavik.util.SizeFormatter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Plans one COPY_FILES_BATCH task that recodes every eligible non-tiering volume into itself, at
 * most once per configured interval.
 */
public class PeriodicRecodeTask extends HealthTask {
    private static final String TASK_NAME = "PeriodicRecode";
    static final RPC.UserCredentials ROOT_CREDENTIALS =
        RPC.UserCredentials.newBuilder()
            .setUsername("root").addGroups("root").setRole("SUPER_USER").build();

    private final TaskPlanner planner;
    /**
     * Field initializers run before the constructor body, so the planner built there already sees
     * this priority.
     */
    final int priority = MaintenanceSettings.DEFAULT_PRIORITY.get();

    public PeriodicRecodeTask() {
        this.planner = new TaskPlanner(MAINTENANCEDATAMODEL.TaskType.COPY_FILES, priority).forVolumes();
    }

    @Override
    public String getName() {
        return TASK_NAME;
    }

    @Override
    public void reportStatus(
        Collection<StorageDevice> activeDevices, Collection<StorageDevice> inactiveDevices,
        HEALTHMANAGER.HealthManagerStatus.Builder status/* no additional status */) {}

    @Override
    public TaskPlan planTasks(
            long nowMs, ClusterState stateUpdate, DeviceTopology topology,
            GLOBALCONFIGURATION.SystemConfiguration.HealthManagerConfig config) {
        final GLOBALCONFIGURATION.SystemConfiguration.RecodePolicy policy = config.getRecodePolicy();
        if (!policy.getEnable()) {
            logMessage("--> Skipped: Disabled");
            return null;
        }
        // 1000L keeps the multiplication in long, e.g. 86400 s gives 86,400,000 ms. A zero or
        // negative interval disables the task.
        final long intervalMs = 1000L * policy.getIntervalS();
        if (intervalMs <= 0) {
            logMessage("--> Skipped: Invalid interval of " + policy.getIntervalS() + "s");
            return null;
        }
        TaskPlan task = buildCopyTask(nowMs, intervalMs, stateUpdate);
        if (task == null) {
            logMessage("--> Skipped: No periodic recode tasks required");
            return null;
        } else {
            logMessage("--> Decision: " + task);
            return task;
        }
    }

    TaskPlan buildCopyTask(long nowMs, long intervalMs, ClusterState stateUpdate) {
        // The planner's time must be set before describeCheck runs below.
        planner.setNowMs(nowMs);
        List<String> volumeUuids = new ArrayList<>();
        for (CachedVolume volume : stateUpdate.getVolumes()) {
            // Tiering, empty and unreadable volumes are never recoded by this task.
            if (volume.isTiering() || volume.isEmpty() || !volume.isReadAllowed()) {
                continue;
            }

            // Do not run when volume is younger than interval
            if (volume.getCreationTimestampMs() + intervalMs >= nowMs) {
                // Uses >=, so a volume exactly one interval old is still skipped.
                continue;
            }

            // Do not run when last periodic or tiering recode time is younger than interval
            final long lastRecodeMs = Math.max(
                    volume.getLastPeriodicRecodeMs(), getLastRecodeEndMs(volume));
            // The later of the stored periodic time and the last finished recode counts, so a
            // recode run outside this task also restarts the clock. If neither exists, both are 0
            // and only the creation check applies.
            if (lastRecodeMs + intervalMs >= nowMs) {
                continue;
            }

            // A non-empty result is the reason this volume cannot be planned now; it is logged and
            // the volume is skipped.
            final String failure = volume.describeCheck(planner);
            if (!Strings.isNullOrEmpty(failure)) {
                logMessage(failure);
                continue;
            }
            volumeUuids.add(volume.getUuid());
        }
        // Null tells planTasks that no volume qualifies.
        if (volumeUuids.isEmpty()) {
            return null;
        }

        MAINTENANCEDATAMODEL.CopyFilesSettings.Builder job = MAINTENANCEDATAMODEL.CopyFilesSettings.newBuilder();
        for (String uuid : volumeUuids) {
            // Source and destination are the same volume, so each job rewrites the volume's files
            // in place.
            job.addJob(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.newBuilder()
                    .setSource(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.newBuilder()
                            .setPeldavik(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik.newBuilder()
                                    .setVolume(uuid)))
                    .setDestination(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.newBuilder()
                            .setPeldavik(MAINTENANCEDATAMODEL.CopyFilesSettings.Job.Location.Peldavik.newBuilder()
                                    .setVolume(uuid)))  // recode all files to same volume
                    .setDoNotFailOnAnyError(true)
                    .setDoNotFailOnModifiedFiles(true)
                    .build());
        }

        // One batch task covers all selected volumes and is restricted to exactly those volumes.
        MAINTENANCEDATAMODEL.TaskDescriptor descriptor = MAINTENANCEDATAMODEL.TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL.TaskType.COPY_FILES_BATCH)
                .setTaskPriority(priority)
                .addAllRestrictToVolumes(volumeUuids)
                .setCopyFilesSettings(job)
                .build();
        MaintenanceSettings settings =
            new MaintenanceSettings(
                descriptor,
                "Time since last tiering RECODE exceeds " + SizeFormatter.formatDuration(intervalMs));

        return new TaskPlan(TASK_NAME, settings);
    }

    /** Records the end time of the last finished recode task on non-tiering volumes. */
    @Override
    public void onVolumeUpdate(VolumeBase base) {
        // Tiering volumes return before the cast, so every other volume passed here must be a
        // CachedVolume or the cast throws.
        if (base.isTiering()) {
            return;
        }
        CachedVolume volume = (CachedVolume) base;
        final long lastRecodeMs = getLastRecodeEndMs(volume);
        // 0 means there is no usable recode. Skipping it keeps an earlier stored time instead of
        // resetting it.
        if (lastRecodeMs > 0) {
            volume.setLastPeriodicRecodeMs(lastRecodeMs);
        }
    }

    /**
     * Returns the end time of the volume's last COPY_FILES task if that task is a recode and
     * neither failed nor was cancelled; otherwise returns 0.
     */
    private long getLastRecodeEndMs(CachedVolume volume) {
        MaintenanceTask last = volume.getTask(MAINTENANCEDATAMODEL.TaskType.COPY_FILES);
        if (last == null || last.getCopyFilesSettings().getJobCount() == 0) {
            return 0;
        }
        // The job type is judged from the first job only.
        if (CopyJobs.getJobType(last.getCopyFilesSettings().getJob(0)) != JobType.RECODE) {
            return 0;
        }
        // Ignore error or cancelled
        if (TaskUtil.isFailed(last)
            || last.getTaskState() == MAINTENANCEDATAMODEL.TaskState.State.CANCELED) {
            return 0;
        }
        return last.getEndTimestampMs();
    }
}
