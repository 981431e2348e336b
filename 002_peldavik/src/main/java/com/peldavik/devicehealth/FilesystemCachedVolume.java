package com.peldavik.devicehealth;

import com.peldavik.maintenance.TaskUpdate;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.common.LabelStore;
import com.peldavik.registry.service.DynamicInfoStore;
import com.peldavik.core.versions.Lsn;

import java.util.Collection;

/**
 * A cached filesystem volume.
 */
public class FilesystemCachedVolume extends CachedVolume {
    // versioned cache for the full volume protobuffer
    private volatile DIRDATAMODEL$FilesystemVolume volume;

    /**
     * Not volatile: after construction it is accessed only inside synchronized methods.
     */
    private Lsn volumeVersion;

    /**
     * @param volume
     *        The initial value for {@link #getVolumeProto()}.
     * @param volumeVersion
     *        the initial version of the cached volume.
     */
    FilesystemCachedVolume(DIRDATAMODEL$FilesystemVolume volume, ScheduleStore scheduleStore,
            StatsStore statsStore, SnapshotConfigStore snapshotConfigStore, LabelStore labelStore,
            PolicyLoader policyLoader, DynamicInfoStore dynamicInfoStore, VolumeState volumeState,
            Lsn volumeVersion) {
        super(scheduleStore, policyLoader, snapshotConfigStore, statsStore, labelStore, dynamicInfoStore,
                volumeState);
        // Tombstones are never cached. Only checked with assertions enabled.
        assert !volume.getDeleted();
        this.volume = volume;
        this.volumeVersion = volumeVersion;

        // Replica IDs and the high-load label are seeded from the initial proto, so the getters
        // work before any update.
        this.loadReplicaDeviceIds(volume);
        this.fetchLabels();
    }

    /**
     * Sets the volume to the specified version if the volume is newer than
     * the currently cached one.
     *
     * @param volumeVersion
     *        the version of the given volume
     * @param volume
     *        the Volume to replace the cached volume.
     * @return The replica device ids of the old volume if the update was
     *         performed. null if the update was not performed since a
     *         newer version is currently cached.
     */
    synchronized Collection<Long> updateVolume(Lsn volumeVersion,
            DIRDATAMODEL$FilesystemVolume volume) {
        assert getUuid().equals(volume.getUuid()) : "uuid must not change";

        // An equal version is rejected as well, so replaying the same version is a no-op that
        // returns null.
        if (isCurrentVersionNewer(volumeVersion)) {
            // There's already a more recent version cached.
            return null;
        } else {
            fetchLabels();
            this.volumeVersion = volumeVersion;
            this.volume = volume;

            // Captured before reloading, so the caller receives the replica set that was replaced.
            Collection<Long> oldReplicaDeviceIds = replicaDeviceIds;
            loadReplicaDeviceIds(volume);
            return oldReplicaDeviceIds;
        }
    }

    private synchronized boolean isCurrentVersionNewer(Lsn volumeVersion) {
        // With no cached version, any update is accepted. With a cached version, a null incoming
        // version is rejected, and otherwise only a strictly greater version is accepted.
        return this.volumeVersion != null
                && (volumeVersion == null || this.volumeVersion.compareTo(volumeVersion) >= 0);
    }

    /**
     * Merges the task updates with the currently cached tasks.
     *
     * @param taskUpdate the update to merge with the cached tasks.
     */
    void addTaskUpdate(TaskUpdate taskUpdate) {
        tasks.addTaskUpdate(taskUpdate);
    }

    /**
     * Adds the given task.
     * @param t the task.
     */
    void addTask(VolumeTask t) {
        // Same rule as getTask: top-level tasks must be in subtaskTypes, which is empty here. Only
        // checked with assertions enabled.
        assert subtaskTypes.contains(t.getTaskType()) || !t.isTopLevel()
                : "Only subtasks may be associated with volume " + this + " - " + t;
        tasks.addTask(t);
    }

    @Override
    protected DIRDATAMODEL$FilesystemVolume getVolumeProto() {
        return volume;
    }
}
