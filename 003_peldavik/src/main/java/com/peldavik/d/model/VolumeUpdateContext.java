/*
 * Keeps one volume's latest record under a log sequence number and serves as its own context for
 * the Volume getters. It wires in the tracker of its tasks and the optional sources of labels,
 * snapshots, dynamic info, policies and encryption. update replaces the record only for a strictly
 * newer version, marks policies dirty and returns the previous replica devices so the caller can
 * compare them. Any optional source may be null, and its lookup then falls back to empty, false or
 * null; a null state resolver instead makes the lifecycle count as active.
 */
package com.peldavik.d.model;

import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.maintenance.TaskId;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel;
import com.peldavik.proto.DIRDATAMODEL$StoredLabel$EntityType;
import com.peldavik.proto.DIRVOLUMES$DynamicVolumeInfo;
import com.peldavik.registry.database.dao.VolumeSnapshotPolicy;
import com.peldavik.registry.service.DynamicVolumeInfoSource;
import com.peldavik.registry.streaming.LabelSource;

import java.util.Collection;
import java.util.Collections;

/**
 * A volume of the system state: its latest record (by log sequence number), its tasks and the
 * sources of what the registry knows beside the record.
 */
public class VolumeUpdateContext extends Volume {
    final TaskTracker tasks = new TaskTracker();
    /**
     * Starts true and is set again by each accepted update, so a fresh or changed record is
     * treated as having stale policies.
     */
    volatile boolean policiesDirty = true;

    private final DatabaseAccess databaseAccess;
    private final VolumeIndex volumeIndex;
    private final VolumeSnapshotStore snapshots;
    private final LabelSource labels;
    private final VolumeStateResolver stateResolver;
    private final DynamicVolumeInfoSource dynamicInfo;
    private final TagConstraint encryption;
    /**
     * Volatile so that getters read the latest record without the lock that update takes.
     */
    private volatile DIRDATAMODEL$FilesystemVolume volume;
    private LogSequenceNumber version;

    VolumeUpdateContext(DIRDATAMODEL$FilesystemVolume volume, DatabaseAccess databaseAccess,
            VolumeIndex volumeIndex, VolumeSnapshotStore snapshots, LabelSource labels,
            VolumeStateResolver stateResolver, DynamicVolumeInfoSource dynamicInfo,
            TagConstraint encryption, LogSequenceNumber version) {
        super(null);
        this.volume = volume;
        this.databaseAccess = databaseAccess;
        this.volumeIndex = volumeIndex;
        this.snapshots = snapshots;
        this.labels = labels;
        this.stateResolver = stateResolver;
        this.dynamicInfo = dynamicInfo;
        this.encryption = encryption;
        this.version = version;
    }

    public DIRDATAMODEL$FilesystemVolume getVolume() {
        return volume;
    }

    @Override
    protected DIRDATAMODEL$FilesystemVolumeOrBuilder getCurrentVolume() {
        return volume;
    }

    /**
     * Takes a newer record. @return the devices of the replicas before, null when the record is
     * not newer
     */
    synchronized Collection<Long> update(LogSequenceNumber version, DIRDATAMODEL$FilesystemVolume volume) {
        // A null version on either side skips the check, so the record is always taken; an equal
        // version is rejected like an older one.
        if (this.version != null && version != null && this.version.compareTo(version) >= 0) {
            return null;
        }
        // Read before the swap: when replicas 3 and 5 are replaced by 5 and 7, the caller gets 3
        // and 5 back.
        Collection<Long> before = getReplicaDeviceIds();
        this.version = version;
        this.volume = volume;
        policiesDirty = true;
        return before;
    }

    /** The volume's effective policy, as the policy rules give it for the record. */
    VolumeSnapshotPolicy getPolicy(DIRDATAMODEL$FilesystemVolumeOrBuilder record) {
        return stateResolver.getVolumeUsage(record);
    }
    void addTask(PersistentTaskImpl task) {
        tasks.addTask(task);
    }

    void removeTask(TaskId taskId) {
        tasks.remove(taskId);
    }

    DIRVOLUMES$DynamicVolumeInfo getDynamicInfo() {
        return dynamicInfo == null ? null : dynamicInfo.getDynamicVolumeInfo(getUuidBytes());
    }

    @Override
    public Collection getSnapshots() {
        return snapshots == null ? Collections.emptyList() : snapshots.listSnapshots(getUuid());
    }

    /** Whether the volume carries the label (system namespace). */
    boolean hasLabel(String name) {
        if (labels == null) {
            return false;
        }
        for (Object label : labels.getLabels()) {
            // Each label from the source is cast to StoredLabel, and the whole list is scanned on
            // every call.
            DIRDATAMODEL$StoredLabel stored = (DIRDATAMODEL$StoredLabel) label;
            if (stored.getEntityType() == DIRDATAMODEL$StoredLabel$EntityType.VOLUME
                    && stored.getEntityId().equals(getUuid()) && stored.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isEncrypted() {
        // Encrypted only when an encryption constraint exists and it is satisfiable.
        return encryption != null && encryption.isSatisfiable();
    }

    boolean isLifecycleActive() {
        return stateResolver == null || stateResolver.isLifecycleActive(volume);
    }
}
