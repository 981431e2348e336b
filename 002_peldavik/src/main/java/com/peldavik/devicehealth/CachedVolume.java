package com.peldavik.devicehealth;

import com.google.protobuf.ByteString;
import com.peldavik.common.LabelStore;
import com.peldavik.common.access.VolumeInfo;
import com.peldavik.core.errors.ErrorClassifier;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.foundation.logging.Logging;
import com.peldavik.maintenance.tasks.TaskTypeGroups;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL$CORSConfiguration;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.proto.DIRDATAMODEL$WebsiteConfiguration;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState;
import com.peldavik.proto.DIRVOLUMES$AsyncReplicationState$PreprocessingState;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume$Builder;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeMetadataConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeSnapshotConfiguration;
import com.peldavik.registry.database.store.VolumePolicies;
import com.peldavik.registry.database.store.VolumePolicy;
import com.peldavik.registry.service.DynamicInfoStore;
import com.peldavik.registry.stats.VolumeStats;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * A volume with cached state.
 */
public abstract class CachedVolume implements VolumeInfo {
    /** the subtasks supported by CachedVolume */
    protected static final Collection<MAINTENANCEDATAMODEL$TaskType> subtaskTypes = Collections.emptySet();

    protected final SnapshotConfigStore snapshotConfigStore;
    protected final ScheduleStore scheduleStore;
    protected final TaskList tasks;
    protected final LabelStore labelStore;
    protected final StatsStore statsStore;
    protected final PolicyLoader policyLoader;
    protected final VolumeState volumeState;
    protected final DynamicInfoStore dynamicInfoStore;

    /** a cache of the device IDs of this volume's replicas */
    protected volatile Collection<Long> replicaDeviceIds;

    /**
     * Not volatile: read and written only inside the synchronized fetchPolicies and
     * invalidatePolicies (and the constructors). The volatile fields below are read outside the
     * lock after fetchPolicies returns.
     */
    protected boolean policiesStale;
    protected volatile VolumePolicies policies;
    protected volatile boolean writeAllowed;
    protected volatile boolean readAllowed;
    protected volatile boolean highLoadVolume;

    /**
     * @param scheduleStore schedule store
     * @param policyLoader Load volume policies.
     * @param snapshotConfigStore Fetch snapshot configuration.
     * @param statsStore Status for volume.
     * @param labelStore Label for volumes.
     * @param dynamicInfoStore Dynamic information for volumes.
     * @param volumeState Suspension state of volumes.
     */
    protected CachedVolume(ScheduleStore scheduleStore,
            PolicyLoader policyLoader,
            SnapshotConfigStore snapshotConfigStore,
            StatsStore statsStore,
            LabelStore labelStore,
            DynamicInfoStore dynamicInfoStore,
            VolumeState volumeState) {
        this.statsStore = statsStore;
        this.volumeState = volumeState;
        this.scheduleStore = scheduleStore;
        this.snapshotConfigStore = snapshotConfigStore;
        this.labelStore = labelStore;
        this.policyLoader = policyLoader;
        this.dynamicInfoStore = dynamicInfoStore;

        // Start stale with no policies, so the first getter that needs them triggers a load.
        policiesStale = true;
        policies = null;
        tasks = new TaskList();
        // Empty rather than null, so iterating replicas before loadReplicaDeviceIds runs sees no
        // replicas instead of failing.
        replicaDeviceIds = Collections.emptyList();
    }

    /**
     * Shares the same TaskList and replica collection instances as the source, so task changes
     * through either object are visible in both. The volume proto itself is not copied here; the
     * subclass supplies it through getVolumeProto.
     */
    protected CachedVolume(FilesystemCachedVolume other) {
        statsStore = other.statsStore;
        volumeState = other.volumeState;
        scheduleStore = other.scheduleStore;
        snapshotConfigStore = other.snapshotConfigStore;
        labelStore = other.labelStore;
        policyLoader = other.policyLoader;
        policies = other.policies;
        writeAllowed = other.writeAllowed;
        readAllowed = other.readAllowed;
        policiesStale = other.policiesStale;
        highLoadVolume = other.highLoadVolume;
        tasks = other.tasks;
        replicaDeviceIds = other.replicaDeviceIds;
        dynamicInfoStore = other.dynamicInfoStore;
    }

    /**
     * @return Get tenant ID of the owner of this object.
     */
    public String getTenantId() {
        return getVolumeProto().getTenantId();
    }

    /**
     * @return Get tenant ID of the owner of this object as bytes.
     */
    @Override
    public ByteString getTenantIdBytes() {
        return getVolumeProto().getTenantIdBytes();
    }

    /**
     * @return UUID of this volume.
     */
    public String getUuid() {
        return getVolumeProto().getUuid();
    }

    /**
     * @return UUID of this volume as bytes.
     */
    @Override
    public ByteString getUuidBytes() {
        return getVolumeProto().getUuidBytes();
    }

    /**
     * @return Name of this volume, does not need to be unique.
     */
    public String getName() {
        return getVolumeProto().getName();
    }

    /**
     * @return Name of this volume as bytes.
     */
    public ByteString getNameBytes() {
        return getVolumeProto().getNameBytes();
    }

    /**
     * @return Metadata configuration for a volume.
     */
    public VOLUMECONFIGURATION$VolumeMetadataConfiguration getMetadataConfiguration() {
        fetchPolicies();
        // If a reload fails, fetchPolicies keeps the previously loaded policies, so this can
        // return an outdated configuration.
        return requirePolicies().getMetadataConfiguration();
    }

    /**
     * @return Snapshot configuration for a volume.
     */
    public VOLUMECONFIGURATION$VolumeSnapshotConfiguration getSnapshotConfiguration() {
        fetchPolicies();
        return requirePolicies().getSnapshotConfiguration();
    }

    /**
     * @return the snapshots of this volume
     */
    public Collection getSnapshots() {
        return snapshotConfigStore.getSnapshots(getUuid());
    }

    /**
     * Fetch policies for volumes.
     *
     * @return Policies for volumes.
     */
    public VolumePolicy getVolumePolicy() {
        fetchPolicies();
        return requirePolicies().getVolumePolicy();
    }

    public boolean isWriteAllowed() {
        fetchPolicies();
        // Before the first successful load this is false, the boolean default. After a failed
        // reload it keeps the last loaded value.
        return writeAllowed;
    }

    public boolean isReadAllowed() {
        fetchPolicies();
        return readAllowed;
    }

    /**
     * @return An unmodifiable collection view of the tasks to perform on this
     *         volume.
     */
    public Collection<MaintenanceTask> getTaskList() {
        return Collections.unmodifiableCollection(tasks.getTaskList());
    }

    /**
     * @return The task scheduled or updated for this volume for the given
     *         task type or null if none was scheduled.
     */
    public MaintenanceTask getTask(MAINTENANCEDATAMODEL$TaskType t) {
        // Any non-subtask type passes. A subtask type passes only if it is in subtaskTypes, which
        // is empty here. Only checked when assertions are enabled.
        assert subtaskTypes.contains(t) || !TaskTypeGroups.isSubtask(t) :
                "Only subtasks are supported here, not " + t;
        return tasks.getTask(t);
    }

    public Iterable<MaintenanceTask> getTaskIterable() {
        return tasks.getTaskIterable();
    }

    /**
     * @param check the check to retrieve a user-readable description for
     * @return the human-readable description of the presubmit task
     */
    public String describeCheck(PresubmitCheck check) {
        assert !check.isInvalid() : "Invalid presubmit task check.";
        return check.describe(tasks.getTaskSummary());
    }

    /**
     * @return Get map with all statistics.
     */
    public Map<ByteString, Long> getStatsMap() {
        Map<ByteString, Long> stats = statsStore.getStatsMap(getUuidBytes());
        // Missing stats become an empty map, so callers never need a null check.
        return stats == null ? Collections.emptyMap() : stats;
    }

    /**
     * @return Return logical size of volume.
     */
    public long getLogicalSize() {
        return statsStore.getLogicalSize(getUuidBytes());
    }

    /**
     * @return Return {@code true} if the volume's file count is equal {@code 0}.
     */
    public boolean isEmpty() {
        // A volume with no stats yet counts as empty, because getFileCount reports 0 for missing
        // stats.
        return getFileCount() == 0;
    }

    /**
     * @return Get file count of volume.
     */
    public long getFileCount() {
        VolumeStats stats = statsStore.getVolumeStats(getUuidBytes());
        return stats == null ? 0 : stats.getFileCount();
    }

    /**
     * @return Return error count.
     */
    public long getErrorCount() {
        VolumeStats stats = statsStore.getVolumeStats(getUuidBytes());
        return stats == null ? 0 : stats.getErrorCount();
    }

    /**
     * Sums up the files, directories and special files found on the volume.
     *
     * @return total inode count on the volume
     */
    public long getTotalInodeCount() {
        VolumeStats stats = statsStore.getVolumeStats(getUuidBytes());
        // For example, 10 files, 2 directories and 1 special file give 13. Missing stats give 0.
        return stats == null ? 0 : stats.getFileCount()
                + stats.getDirectoryCount()
                + stats.getSpecialFilesCount();
    }

    /**
     * Returns the combined storage media allocation size in bytes.
     *
     * @return allocated storage size in bytes
     */
    public long getAllocatedBytes() {
        VolumeStats stats = statsStore.getVolumeStats(getUuidBytes());
        // Sums allocation over the three media types. For example, 100 HDD, 20 SSD and 0 NVMe
        // bytes give 120.
        return stats == null ? 0 :
                stats.getHddAllocatedBytes() + stats.getSsdAllocatedBytes() + stats.getNvmeAllocatedBytes();
    }

    /**
     * Check if the volume stats report any problems.
     *
     * @return Return {@code true} if the stats report problems.
     */
    public boolean hasErrors() {
        VolumeStats s = statsStore.getVolumeStats(getUuidBytes());
        // Missing stats count as no problems.
        return s != null && s.getProblemCount() > 0;
    }

    /**
     * @return Return {@code true} if this volume is suspended.
     */
    public boolean isSuspended() {
        return volumeState.isSuspended(getUuid());
    }

    /**
     * @param deviceId Id of replica device.
     * @return {@code true} if this volume's task is already scheduled in the
     *         given queue.
     */
    public boolean isTaskScheduled(long deviceId) {
        return scheduleStore.isTaskScheduled(getUuid(), deviceId);
    }

    /**
     * @return Get timestamp of creation of this volume.
     */
    public long getCreationTimestampMs() {
        return getVolumeProto().getCreationTimestampMs();
    }

    public long getLastCleanupMs() {
        return getVolumeProto().getLastCleanupMs();
    }

    public long getLastEnforcePlacementMs() {
        return getVolumeProto().getLastEnforcePlacementTaskMs();
    }

    public long getLastTieringMs() {
        return getVolumeProto().getLastTieringTaskMs();
    }

    public long getLastFinishedScrubMs() {
        return getVolumeProto().getLastFinishedScrubMs();
    }

    public long getLastSuccessfulScrubMs() {
        return getVolumeProto().getLastSuccessfulScrubMs();
    }

    public long getLastRetentionCleanupMs() {
        return getVolumeProto().getLastRetentionCleanupMs();
    }

    public long getLastPeriodicRecodeMs() {
        return getVolumeProto().getLastPeriodicRecodeMs();
    }

    public boolean isHighLoadVolume() {
        // Queries the label store on every call. On failure the last known value is returned,
        // initially false.
        fetchLabels();
        return highLoadVolume;
    }

    /**
     * @return Return {@code true} if there is any pending task for this volume in any replica.
     *         If this volume has no replicas {@code false} will be returned.
     */
    public boolean hasAnyPendingTask() {
        boolean pending = false;
        // Uses |= without breaking early, so isPending is asked for every replica. With no
        // replicas the result is false.
        for (long deviceId : getReplicaDeviceIds()) {
            pending |= scheduleStore.isPending(getUuid(), deviceId);
        }
        return pending;
    }

    /**
     * @return Get primary replica device id.
     *         Return <code>-1</code> if primary candidate was not found.
     */
    public long getPrimaryDeviceId() {
        // Returns the first replica, in replica-list order, that has a pending entry; list order
        // therefore decides the result.
        for (long deviceId : getReplicaDeviceIds()) {
            if (scheduleStore.isPending(getUuid(), deviceId))
                return deviceId;
        }

        return -1;
    }

    /**
     * @return {@code true} if this volume has an erasure request.
     */
    public boolean hasErasureRequest() {
        return getVolumeProto().hasErasureRequestTimestampMs();
    }

    public long getErasureRequestTimestampMs() {
        return getVolumeProto().getErasureRequestTimestampMs();
    }

    /**
     * @return Return the tenant default flag of this volume.
     */
    public boolean isTenantDefault() {
        return getVolumeProto().getS3Metadata().getTenantDefault();
    }

    /**
     * @return Whether this is an exclusive volume bucket.
     */
    public boolean isExclusiveVolumeBucket() {
        return getVolumeProto().getS3Metadata().getExclusiveVolumeBucket();
    }

    public Collection<DIRDATAMODEL$S3Metadata$Bucket> getBuckets() {
        return getVolumeProto().getS3Metadata().getBucketsList();
    }

    /**
     * @param bucketNameBytes Get bucket with this name as bytes
     * @return The desired bucket contained in this volume.
     */
    public DIRDATAMODEL$S3Metadata$Bucket getBucket(ByteString bucketNameBytes) {
        int idx = findBucketIndex(getVolumeProto().getS3Metadata(), bucketNameBytes);
        // A bucket name not present in the S3 metadata yields null, which the website and CORS
        // getters pass on.
        if (idx < 0) {
            return null;
        }
        return getVolumeProto().getS3Metadata().getBuckets(idx);
    }

    public DIRDATAMODEL$WebsiteConfiguration getWebsiteConfiguration(ByteString bucketNameBytes) {
        DIRDATAMODEL$S3Metadata$Bucket b = getBucket(bucketNameBytes);

        return b == null ? null : b.getWebsiteConfiguration();
    }

    public DIRDATAMODEL$CORSConfiguration getCorsConfiguration(ByteString bucketNameBytes) {
        DIRDATAMODEL$S3Metadata$Bucket b = getBucket(bucketNameBytes);

        return b == null ? null : b.getCorsConfiguration();
    }

    /**
     * @return {@code true} if this volume has a preferred primary replica.
     */
    public boolean hasPreferredPrimaryReplica() {
        // 0 is the proto default when no preferred replica is set; any value of 0 or below counts
        // as none.
        return getPreferredPrimaryReplicaDeviceId() > 0;
    }

    /**
     * @return Get the device ID of the preferred device to be used as primary replica candidate.
     *         If this volume has not a preferred primary replica <code>0</code> would be returned.
     */
    public long getPreferredPrimaryReplicaDeviceId() {
        return getVolumeProto().getPreferredPrimaryReplica().getDeviceId();
    }

    /**
     * @return the device IDs of the devices storing replica for this volume.
     */
    public Collection<Long> getReplicaDeviceIds() {
        return replicaDeviceIds;
    }

    /**
     * @return the version number of the replica set.
     */
    public long getReplicaSetVersion() {
        return getVolumeProto().getReplicaSetVersion();
    }

    public long getCreatedByRpcRequestId() {
        return getVolumeProto().getCreatedByRpcRequestId();
    }

    /**
     * @return the information describing the source of the asynchronous replication for this volume, if there is any.
     */
    public DIRDATAMODEL$AsyncReplicationSource getAsyncReplicationSource() {
        return getVolumeProto().getAsyncReplicationSource();
    }

    public boolean hasAsyncReplicationSource() {
        // Presence is decided by a non-empty remote volume UUID, not by whether the source message
        // is set.
        return !getAsyncReplicationSource().getRemoteVolumeUuidBytes().isEmpty();
    }

    /**
     * Hash and equality use only the UUID, so two cached objects for the same volume compare equal
     * even with different proto contents.
     */
    @Override
    public int hashCode() {
        return getUuid().hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CachedVolume
                && getUuid().equals(((CachedVolume) o).getUuid());
    }

    @Override
    public String toString() {
        return getVolumeProto() + "\nTasks: " + tasks.getTaskSummary();
    }

    /**
     * Creates a RegisteredVolume builder using data from this volume.
     */
    public DIRVOLUMES$RegisteredVolume$Builder toRegisteredVolumeBuilder() {
        // Only checked with assertions enabled; a deleted volume would otherwise be converted like
        // any other.
        assert !getVolumeProto().getDeleted() : "Volume tombstones are not "
                + "cached.";
        // Dynamic info and last access time come from dynamicInfoStore, not from the proto.
        // isHighLoadVolume also triggers a label fetch.
        DIRVOLUMES$RegisteredVolume$Builder volumeBuilder =
                DIRVOLUMES$RegisteredVolume.newBuilder()
                        .setUuidBytes(getUuidBytes())
                        .setNameBytes(getNameBytes())
                        .addAllReplicaDeviceIds(getReplicaDeviceIds())
                        .setReplicaSetVersion(getReplicaSetVersion())
                        .setDynamicInfo(dynamicInfoStore.getDynamicInfo(getUuidBytes()))
                        .setTenantDomainBytes(getTenantIdBytes())
                        .setLastFinishedScrubMs(getLastFinishedScrubMs())
                        .setLastSuccessfulScrubMs(getLastSuccessfulScrubMs())
                        .setExclusiveVolumeBucket(isExclusiveVolumeBucket())
                        .setTenantDefault(isTenantDefault())
                        .setHighLoadVolume(isHighLoadVolume())
                        .setLastAccessTimestampS(dynamicInfoStore.getLastAccessTimestampS(getUuidBytes()));
        // Left unset unless positive, so a missing timestamp does not appear as 0 in the result.
        if (getCreationTimestampMs() > 0L) {
            volumeBuilder.setCreationTimestampMs(getCreationTimestampMs());
        }

        for (DIRDATAMODEL$S3Metadata$Bucket bucket : getBuckets()) {
            volumeBuilder.addBucketNameBytes(bucket.getNameBytes());
        }

        // Set only for positive IDs, matching hasPreferredPrimaryReplica.
        if (hasPreferredPrimaryReplica()) {
            volumeBuilder.setPreferredPrimaryReplicaId(getPreferredPrimaryReplicaDeviceId());
        }
        // Once the source state is present, an AsyncReplicationState is always set, even an empty
        // one when no preprocessing state is present.
        if (getVolumeProto().hasAsyncReplicationState()) {
            var asyncBuilder = DIRVOLUMES$AsyncReplicationState.newBuilder();
            if (getVolumeProto().getAsyncReplicationState().hasPreprocessingState()) {
                // Maps each enum value to the one of the same name in the other proto enum. Any
                // value not listed, including one added later, throws.
                switch (getVolumeProto().getAsyncReplicationState().getPreprocessingState()) {
                    case NONE:
                        asyncBuilder.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.NONE);
                        break;
                    case METADATA_PROCESSED:
                        asyncBuilder.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.METADATA_PROCESSED);
                        break;
                    case VOLUME_FETCHED:
                        asyncBuilder.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.VOLUME_FETCHED);
                        break;
                    case FINISHED:
                        asyncBuilder.setPreprocessingState(DIRVOLUMES$AsyncReplicationState$PreprocessingState.FINISHED);
                        break;
                    default:
                        throw new UnsupportedOperationException("cannot convert unknown state: "
                                + getVolumeProto().getAsyncReplicationState().getPreprocessingState());
                }
            }
            volumeBuilder.setAsyncReplicationState(asyncBuilder);
        }
        if (hasAsyncReplicationSource()) {
            var source = getAsyncReplicationSource();
            // Only the remote volume UUID and the obsolete target list are carried over.
            volumeBuilder.getAsyncReplicationSourceBuilder()
                    .setRemoteVolumeUuidBytes(source.getRemoteVolumeUuidBytes())
                    .addAllOBSOLETERemoteRegistryTarget(source.getOBSOLETERemoteRegistryTargetList());
        }

        if (hasErasureRequest()) {
            volumeBuilder.setErasureRequestTimestampMs(getErasureRequestTimestampMs());
        }

        return volumeBuilder;
    }

    /**
     * @return Volume protobuffer.
     */
    protected abstract DIRDATAMODEL$FilesystemVolumeOrBuilder getVolumeProto();

    /**
     * Invalidates the currently cached policies. If any method is called which needs the
     * policies, they will be fetched again.
     */
    public synchronized void invalidatePolicies() {
        // Synchronized with fetchPolicies: an invalidation that arrives during a load waits until
        // the load finishes and then marks it stale. Without the lock, line 583 could overwrite
        // the flag and the invalidation would be lost.
        policiesStale = true;
    }

    /**
     * Loads the volume policies if they are not loaded currently or are stale.
     */
    private synchronized void fetchPolicies() {
        if (!policiesStale && policies != null) {
            return;
        }
        try {
            // policiesStale is cleared only after all three calls succeed. If a later call throws,
            // policies may already be replaced while the read/write flags keep older values, and
            // the next call retries.
            policies = policyLoader.loadPolicies(getVolumeProto());
            writeAllowed = policyLoader.isWriteAllowed(getVolumeProto());
            readAllowed = policyLoader.isReadAllowed(getVolumeProto());
            policiesStale = false;
        } catch (ErrorResponseException e) {
            // Transient failures are logged at level 7, others at level 3 as errors. In both cases
            // the exception is swallowed and the cached values stay.
            if (ErrorClassifier.isTransient(e)) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Fetching the most recent"
                        + " volume policies failed %s", e);
            } else {
                Logging.logError(Logging.LEVEL_ERROR, this, "Fetching current volume policies failed", e);
            }
        }
    }

    /**
     * @return The loaded policies; fails if no load has succeeded yet.
     */
    private VolumePolicies requirePolicies() {
        VolumePolicies loaded = policies;
        if (loaded == null) {
            throw new IllegalStateException("Volume policies are not loaded for volume " + getUuid());
        }
        return loaded;
    }

    /**
     * Fetches additional labels of volume, e.g. whether the volume will be treated as high-load volume.
     */
    protected void fetchLabels() {
        // Not synchronized: highLoadVolume is volatile, and a failed lookup leaves the previous
        // value in place.
        try {
            highLoadVolume = labelStore.isHighLoad(getUuid());
        } catch (ErrorResponseException e) {
            if (ErrorClassifier.isTransient(e)) {
                Logging.logMessage(Logging.LEVEL_DEBUG, this, "Fetching current volume"
                        + " labels failed %s", e);
            } else {
                Logging.logError(Logging.LEVEL_ERROR, this, "Fetching current volume labels failed", e);
            }
        }
    }

    protected void loadReplicaDeviceIds(DIRDATAMODEL$FilesystemVolumeOrBuilder userVolume) {
        // Sized to the replica count so the list does not grow while filling.
        Collection<Long> replicaDeviceIds = new ArrayList<>(userVolume.getReplicaList().size());

        for (DIRDATAMODEL$FilesystemVolumeReplica entry : (List<DIRDATAMODEL$FilesystemVolumeReplica>) userVolume.getReplicaList()) {
            replicaDeviceIds.add(entry.getDeviceId());
        }

        // Publishes the read-only collection in one volatile write, so readers see either the old
        // or the new complete set.
        this.replicaDeviceIds = Collections.unmodifiableCollection(replicaDeviceIds);
    }

    /**
     * Checks if a volume has a bucket with the specified name.
     *
     * @param metadata The metadata for a volume which should contain the
     *        desired bucket.
     * @param name     The name of a bucket as ByteString.
     * @return The first index found inside of metadata.bucketsList with the
     *         given name or -1 if not found.
     */
    protected static int findBucketIndex(DIRDATAMODEL$S3Metadata metadata, ByteString name) {
        // Linear scan. With duplicate names, the first index wins.
        for (int i = 0; i < metadata.getBucketsCount(); i++) {
            if (metadata.getBuckets(i).getNameBytes().equals(name)) {
                return i;
            }
        }
        return -1;
    }
}
