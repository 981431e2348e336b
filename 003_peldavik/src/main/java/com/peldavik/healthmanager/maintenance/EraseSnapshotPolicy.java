/*
 * Scans every volume that has no erasure request, collects its unpinned snapshots older than the
 * volume's configured lifetime, and returns one health decision. The decision lists each snapshot
 * deletion and schedules a single ERASE_SNAPSHOTS task restricted to the affected volumes.
 * evaluate also stores the number of due snapshots in a field that reportStatus copies into the
 * status builder. That count therefore reflects the last evaluate call that got past the enable
 * check.
 */
package com.peldavik.healthmanager.maintenance;

import com.google.common.base.Strings;
import com.peldavik.proto.GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus;
import com.peldavik.proto.HEALTHMANAGER$HealthManagerStatus$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskDescriptor;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.MRCMANAGEMENT$VolumeSnapshot;
import com.peldavik.server.healthmanager.decision.HealthDecision;
import com.peldavik.server.healthmanager.decision.ScheduledTask;
import com.peldavik.server.healthmanager.decision.SnapshotDeletion;
import com.peldavik.d.model.PlacementHealth;
import com.peldavik.d.model.PresubmitCheck;
import com.peldavik.d.model.SystemState;
import com.peldavik.d.model.Volume;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class EraseSnapshotPolicy extends HealthPolicyTask {
    private static final String POLICY_NAME = "EraseSnapshot";

    /**
     * Read once at construction and used both for the presubmit check and for the priority of the
     * scheduled task.
     */
    private final int priority;
    /**
     * One check object is reused across runs; evaluate refreshes its time with setNow before any
     * volume is asked about it.
     */
    private final PresubmitCheck task;
    /**
     * Written by evaluate and read by reportStatus; it counts snapshots, not volumes.
     */
    private int snapshotsWithErasureDue = 0;

    public EraseSnapshotPolicy() {
        this.priority = ScheduledTask.ERASURE_PRIORITY.get();
        this.task = new PresubmitCheck(MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOT, priority);
    }

    @Override
    public String getName() {
        return POLICY_NAME;
    }

    @Override
    public void reportStatus(Collection<ScheduledTask> applied, Collection<HealthDecision> pending,
            HEALTHMANAGER$HealthManagerStatus$Builder status) {
        status.setSnapshotsWithErasureDue(snapshotsWithErasureDue);
    }

    @Override
    public HealthDecision evaluate(long now, SystemState state, PlacementHealth placementHealth,
            GLOBALCONFIGURATION$SystemConfiguration$HealthManagerConfig policies) {
        if (!policies.getEraseSnapshotPolicy().getEnable()) {
            log("--> Skipped: Disabled.");
            return null;
        }

        // Must happen before the loop so every getPresubmitMessage call in this run sees the
        // current time.
        task.setNow(now);
        // These UUIDs become the task's volume restriction, and their count goes into the reason
        // text.
        Collection<String> volumeUuids = new HashSet<>();
        Collection<SnapshotDeletion> snapshotsForErasure = new ArrayList<>();
        for (Volume volume : state.getVolumes()) {
            // Volumes with an erasure request are left to EraseVolumePolicy, which acts only on
            // such volumes.
            if (volume.hasErasureRequest()) {
                continue;
            }
            final String skipReason = volume.getPresubmitMessage(task);
            // A non-empty message means the check refuses this volume; null or empty lets the
            // volume through.
            if (!Strings.isNullOrEmpty(skipReason)) {
                log(skipReason);
                continue;
            }
            final long snapshotLifetimeS = volume.getConfiguration().getSnapshotLifetimeS();
            // A lifetime of zero or less means snapshots never expire, so the volume contributes
            // nothing.
            if (snapshotLifetimeS <= 0) {
                continue;
            }
            final List<String> expiredSnapshots = new ArrayList<>();
            for (MRCMANAGEMENT$VolumeSnapshot snapshot : (Collection<MRCMANAGEMENT$VolumeSnapshot>) volume.getSnapshots()) {
                if (isExpired(snapshot, snapshotLifetimeS, now)) {
                    expiredSnapshots.add(snapshot.getName());
                }
            }
            // Volumes with nothing expired are kept out of the UUID set, so the task only targets
            // volumes that have work.
            if (expiredSnapshots.isEmpty()) {
                continue;
            }
            volumeUuids.add(volume.getUuid());
            snapshotsForErasure.addAll(createErasureEntries(volume.getUuid(), expiredSnapshots));
        }

        snapshotsWithErasureDue = snapshotsForErasure.size();
        if (snapshotsForErasure.isEmpty()) {
            log("--> Skipped: No requested erasure due for any snapshot.");
            return null;
        }

        log("Snapshots due for erasure:");
        for (SnapshotDeletion deletion : snapshotsForErasure) {
            log(deletion.getVolumeUuid() + ": " + deletion.getSnapshotName());
        }
        final MAINTENANCEDATAMODEL$TaskDescriptor taskDescriptor = MAINTENANCEDATAMODEL$TaskDescriptor.newBuilder()
                .setTaskType(MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOTS)
                .setTaskPriority(priority)
                .addAllRestrictToVolumes(volumeUuids)
                .build();
        // The reason counts volumes, not snapshots: five expired snapshots spread over two volumes
        // give "on 2 volumes".
        final String reason = String.format("Snapshot retention expired on %d volumes", volumeUuids.size());
        final HealthDecision decision = new HealthDecision(POLICY_NAME, snapshotsForErasure,
                new ScheduledTask(taskDescriptor, reason));

        log("--> Decision: " + decision);
        return decision;
    }

    /**
     * Pinned snapshots never expire. The lifetime is scaled by 1000 to match now. With timestamp
     * 1,000,000 and lifetime 60, the snapshot expires from now = 1,060,000 on, and that exact
     * value already counts because of >=.
     */
    private static boolean isExpired(MRCMANAGEMENT$VolumeSnapshot snapshot, long lifetimeS, long now) {
        return !snapshot.getPinned() && (now >= snapshot.getTimestamp() + lifetimeS * 1000);
    }

    /**
     * Builds one SnapshotDeletion per name, in input order, all carrying the same volume UUID and
     * a fixed message.
     */
    private static Collection<SnapshotDeletion> createErasureEntries(String volumeUuid, Collection<String> snapshots) {
        final Collection<SnapshotDeletion> decisions = new ArrayList<>(snapshots.size());
        for (String snapshot : snapshots) {
            decisions.add(new SnapshotDeletion(volumeUuid, snapshot,
                    "Deleted by Health Manager, because snapshot has expired"));
        }
        return decisions;
    }
}
