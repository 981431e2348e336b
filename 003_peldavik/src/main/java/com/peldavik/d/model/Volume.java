/*
 * Answers questions about one registry volume by reading its record through getCurrentVolume and
 * the registry's side data (tasks, labels, dynamic info, snapshots, policies) through the context
 * entry. The subclass supplies the record. VolumeUpdateContext holds the record and is also the
 * context: it passes null, so the context becomes itself. Derived answers combine both sources:
 * isReadOnly checks a label or an async replication source, and isScheduledForErasure needs an
 * erasure timestamp and an ERASE_VOLUME task. toRegisteredVolume packs record fields, labels,
 * bucket names and dynamic info into the listing proto.
 */
package com.peldavik.d.model;

import com.google.protobuf.ByteString;
import com.peldavik.common.access.TenantIdentity;
import com.peldavik.proto.DIRDATAMODEL$AsyncReplicationSource;
import com.peldavik.proto.DIRDATAMODEL$CORSConfiguration;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolume$Builder;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$FilesystemVolumeReplica;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata;
import com.peldavik.proto.DIRDATAMODEL$S3Metadata$Bucket;
import com.peldavik.proto.DIRDATAMODEL$S3MetadataOrBuilder;
import com.peldavik.proto.DIRDATAMODEL$WebsiteConfiguration;
import com.peldavik.proto.DIRVOLUMES$DynamicVolumeInfo;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.MAINTENANCEDATAMODEL$TaskType;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeMetadataConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * A registry volume: its record and what the system state knows about it (tasks, snapshots,
 * labels, usage). The record is read through getCurrentVolume, so an edited volume shows its
 * pending changes.
 */
public abstract class Volume implements TenantIdentity {

    /** Task types that work on one volume and are kept with it. */
    static final Collection<MAINTENANCEDATAMODEL$TaskType> subtaskTypes =
            Collections.unmodifiableCollection(EnumSet.of(
                    MAINTENANCEDATAMODEL$TaskType.ANALYZE_VOLUME,
                    MAINTENANCEDATAMODEL$TaskType.CHECK_FILES_IN_VOLUME,
                    MAINTENANCEDATAMODEL$TaskType.CLEANUP_VOLUME,
                    MAINTENANCEDATAMODEL$TaskType.DELETE_FILES_IN_VOLUME,
                    MAINTENANCEDATAMODEL$TaskType.ENFORCE_VOLUME_FILE_PLACEMENT,
                    MAINTENANCEDATAMODEL$TaskType.ERASE_SNAPSHOT,
                    MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUME,
                    MAINTENANCEDATAMODEL$TaskType.REACCOUNT_VOLUME,
                    MAINTENANCEDATAMODEL$TaskType.RETENTION_CLEANUP_VOLUME,
                    MAINTENANCEDATAMODEL$TaskType.SCRUB_VOLUME));

    /** Label names (system namespace, on the volume) the state reads. */
    static final String EXCLUDED_FROM_MAINTENANCE_LABEL = "excluded_from_maintenance";
    /**
     * Each label counts only when a stored label of entity type VOLUME has this volume's uuid as
     * entity id and exactly this name.
     */
    static final String HIGH_LOAD_LABEL = "high_load";
    static final String READ_ONLY_LABEL = "read_only";

    /** The state's entry of this volume; a VolumeUpdateContext is its own. */
    protected final VolumeUpdateContext context;

    /**
     * A null context means the object itself is the context, so a subclass that passes null must
     * be a VolumeUpdateContext or the cast throws ClassCastException.
     */
    protected Volume(VolumeUpdateContext context) {
        this.context = context == null ? (VolumeUpdateContext) this : context;
    }

    /**
     * Every record getter reads through this on each call, so each answer reflects the record held
     * at that moment.
     */
    protected abstract DIRDATAMODEL$FilesystemVolumeOrBuilder getCurrentVolume();

    public String getUuid() {
        return getCurrentVolume().getUuid();
    }

    @Override
    public ByteString getUuidBytes() {
        return getCurrentVolume().getUuidBytes();
    }

    public String getName() {
        return getCurrentVolume().getName();
    }

    public ByteString getNameBytes() {
        return getCurrentVolume().getNameBytes();
    }

    public String getTenantId() {
        return getCurrentVolume().getTenantId();
    }

    @Override
    public ByteString getTenantIdBytes() {
        return getCurrentVolume().getTenantIdBytes();
    }

    public boolean isDeleted() {
        return getCurrentVolume().getDeleted();
    }

    /** Erasure was requested: the volume is on its way out. */
    public boolean isDeleting() {
        // True as soon as an erasure timestamp is set, even while the deleted flag is still false.
        return isDeleted() || hasErasureRequest();
    }

    public List<Long> getReplicaDeviceIds() {
        List<Long> ids = new ArrayList<>();
        // The ids keep the order of the record's replica list; a record without replicas gives an
        // empty list.
        for (DIRDATAMODEL$FilesystemVolumeReplica replica : getCurrentVolume().getReplicaList()) {
            ids.add(replica.getDeviceId());
        }
        return ids;
    }

    public long getReplicaSetVersion() {
        return getCurrentVolume().getReplicaSetVersion();
    }

    public boolean hasPreferredPrimaryReplica() {
        return getCurrentVolume().hasPreferredPrimaryReplica();
    }

    /** The preferred primary replica's device, 0 without one. */
    public long getPreferredPrimaryReplicaDeviceId() {
        return getCurrentVolume().hasPreferredPrimaryReplica()
                ? getCurrentVolume().getPreferredPrimaryReplica().getDeviceId() : 0;
    }

    /** The device of the current primary replica as the volume reports it, 0 when none. */
    public long getPrimaryDeviceId() {
        // When the context returns no dynamic info, the primary is reported as 0, which hasPrimary
        // treats as none.
        DIRVOLUMES$DynamicVolumeInfo info = context.getDynamicInfo();
        return info == null ? 0 : info.getPrimaryDeviceId();
    }

    public boolean hasPrimary() {
        return getPrimaryDeviceId() > 0;
    }

    /** A replica whose device the volume does not yet spread to is still syncing. */
    public boolean isReplicaSyncing(long deviceId) {
        // A device that is not a replica is never syncing. Example: replicas 3 and 7 with device
        // spread 3 give true for 7, false for 3 and false for 9.
        DIRVOLUMES$DynamicVolumeInfo info = context.getDynamicInfo();
        return info != null && getReplicaDeviceIds().contains(deviceId)
                && !info.getDeviceSpreadList().contains(deviceId);
    }

    public long getBlockCount() {
        DIRVOLUMES$DynamicVolumeInfo info = context.getDynamicInfo();
        return info == null ? 0 : info.getBytesUsed();
    }

    public long getInodeCount() {
        DIRVOLUMES$DynamicVolumeInfo info = context.getDynamicInfo();
        // Files and directories both count: 10 files and 2 directories give 12, and no dynamic
        // info gives 0.
        return info == null ? 0 : info.getFileCount() + info.getDirCount();
    }

    public long getCreationTimestampMs() {
        return getCurrentVolume().getCreationTimestampMs();
    }

    public long getCreatedByRpcRequestId() {
        return getCurrentVolume().getCreatedByRpcRequestId();
    }

    public boolean hasErasureRequest() {
        return getCurrentVolume().hasErasureRequestTimestampMs();
    }

    /**
     * Without a request this reads the proto default, so check hasErasureRequest first.
     */
    public long getErasureRequestTimestampMs() {
        return getCurrentVolume().getErasureRequestTimestampMs();
    }

    public boolean isScheduledForErasure() {
        // The ERASE_VOLUME task only has to be tracked for the volume, whatever its state,
        // terminated ones included.
        return hasErasureRequest() && getTask(MAINTENANCEDATAMODEL$TaskType.ERASE_VOLUME) != null;
    }

    public long getLastCleanupMs() {
        return getCurrentVolume().getLastCleanupMs();
    }

    public long lastEnforcePlacementMs() {
        return getCurrentVolume().getLastEnforcePlacementTaskMs();
    }

    public long lastTieringMs() {
        return getCurrentVolume().getLastTieringTaskMs();
    }

    public long getLastRetentionCleanupMs() {
        return getCurrentVolume().getLastRetentionCleanupMs();
    }

    public long getLastFinishedScrubMs() {
        return getCurrentVolume().getLastFinishedScrubMs();
    }

    public long getLastSuccessfulScrubMs() {
        return getCurrentVolume().getLastSuccessfulScrubMs();
    }

    public long getLastPeriodicRecodeMs() {
        return getCurrentVolume().getLastPeriodicRecodeMs();
    }

    public boolean hasAsyncReplicationSource() {
        return getCurrentVolume().hasAsyncReplicationSource();
    }

    public DIRDATAMODEL$AsyncReplicationSource getAsyncReplicationSource() {
        return getCurrentVolume().getAsyncReplicationSource();
    }

    // ---- S3 buckets

    public List<DIRDATAMODEL$S3Metadata$Bucket> getS3Buckets() {
        // Without S3 metadata there are no buckets.
        return getCurrentVolume().hasS3Metadata()
                ? getCurrentVolume().getS3Metadata().getBucketsList() : Collections.emptyList();
    }

    public List<String> getS3BucketNames() {
        // Names follow the bucket order in the metadata.
        List<String> names = new ArrayList<>();
        for (DIRDATAMODEL$S3Metadata$Bucket bucket : getS3Buckets()) {
            names.add(bucket.getName());
        }
        return names;
    }
    public boolean isDefaultBucketVolume() {
        // An unset S3 metadata reads as the default message, so a volume without buckets answers
        // false here and in isExclusiveBucketVolume.
        return getCurrentVolume().getS3Metadata().getTenantDefault();
    }

    public boolean isExclusiveBucketVolume() {
        return getCurrentVolume().getS3Metadata().getExclusiveVolumeBucket();
    }

    /** The index of the named bucket in the metadata, -1 when it is not there. */
    static int findBucketIndex(DIRDATAMODEL$S3MetadataOrBuilder s3Metadata, ByteString name) {
        // A linear scan comparing the raw name bytes, so the first exact byte match wins and no
        // case folding happens.
        for (int i = 0; i < s3Metadata.getBucketsCount(); i++) {
            if (s3Metadata.getBuckets(i).getNameBytes().equals(name)) {
                return i;
            }
        }
        return -1;
    }

    public DIRDATAMODEL$WebsiteConfiguration getBucketWebsiteConfiguration(ByteString bucket) {
        int index = findBucketIndex(getCurrentVolume().getS3Metadata(), bucket);
        // Null when the bucket is missing, including when the volume has no S3 metadata, since the
        // default message has no buckets.
        return index < 0 ? null : getCurrentVolume().getS3Metadata().getBuckets(index).getWebsiteConfiguration();
    }

    public DIRDATAMODEL$CORSConfiguration getBucketCorsConfiguration(ByteString bucket) {
        int index = findBucketIndex(getCurrentVolume().getS3Metadata(), bucket);
        return index < 0 ? null : getCurrentVolume().getS3Metadata().getBuckets(index).getCorsConfiguration();
    }

    /** Drops a preferred primary that is no longer one of the replicas. */
    protected void onReplicasChanged(DIRDATAMODEL$FilesystemVolume$Builder volume) {
        // The builder is changed in place. Example: preferred device 7 with replicas 3 and 5
        // clears the preference, while replicas 3 and 7 keep it.
        if (!volume.hasPreferredPrimaryReplica()) {
            return;
        }
        long preferred = volume.getPreferredPrimaryReplica().getDeviceId();
        for (DIRDATAMODEL$FilesystemVolumeReplica replica : volume.getReplicaList()) {
            if (replica.getDeviceId() == preferred) {
                return;
            }
        }
        volume.clearPreferredPrimaryReplica();
    }

    // ---- state the registry keeps beside the record

    public MaintenanceTask getTask(MAINTENANCEDATAMODEL$TaskType type) {
        // The tracker picks the task of that type with the greatest submission time, whether or
        // not it has ended.
        return context.tasks.getTask(type);
    }

    public Collection<MaintenanceTask> getTasks() {
        return context.tasks.getTasks();
    }

    public String getPresubmitMessage(PresubmitCheck check) {
        // Any tracked task of one of the check's types that has not terminated yields a message
        // naming it; otherwise null means a new task may be submitted.
        return check.evaluate(context.tasks.getTasks());
    }

    public Collection getSnapshots() {
        // The context's store lists the snapshots by this volume's uuid; without a store the list
        // is empty.
        return context.getSnapshots();
    }

    public boolean isExcludedFromMaintenance() {
        return context.hasLabel(EXCLUDED_FROM_MAINTENANCE_LABEL);
    }

    public boolean isExcluded() {
        // Deleted volumes count as excluded even without the maintenance exclusion label.
        return isExcludedFromMaintenance() || isDeleted();
    }

    public boolean isHighLoadVolume() {
        return context.hasLabel(HIGH_LOAD_LABEL);
    }

    public boolean isReadOnly() {
        // A volume fed by async replication is read only even without the label.
        return context.hasLabel(READ_ONLY_LABEL) || hasAsyncReplicationSource();
    }

    public boolean isEncrypted() {
        return context.isEncrypted();
    }

    /** The configuration the volume runs with (from its policies). */
    public VOLUMECONFIGURATION$VolumeConfiguration getConfiguration() {
        // Only the snapshot lifetime is taken from the policy the context resolves for the current
        // record.
        return VOLUMECONFIGURATION$VolumeConfiguration.newBuilder()
                .setSnapshotLifetimeS(context.getPolicy(getCurrentVolume()).getSettings().getSnapshotLifetimeS())
                .build();
    }

    /** Replication factor and placement of the metadata replicas (from the volume's policies). */
    public VOLUMECONFIGURATION$VolumeMetadataConfiguration getMetadataConfiguration() {
        // The policy is asked for again on each call, with the record as it currently stands.
        return context.getPolicy(getCurrentVolume()).getConfiguration();
    }

    /** The policies cached for the volume are recomputed on next use. */
    public void markPoliciesDirty() {
        // The flag lives on the context entry, not on this object.
        context.policiesDirty = true;
    }
    /** The volume as the registry lists it, with its usage. */
    public DIRVOLUMES$RegisteredVolume toRegisteredVolume() {
        DIRDATAMODEL$FilesystemVolumeOrBuilder v = getCurrentVolume();
        // The bucket flags read the S3 metadata even when it is unset, which gives false for
        // volumes without buckets; the preferred primary is 0 when there is none.
        com.peldavik.proto.DIRVOLUMES$RegisteredVolume$Builder builder = DIRVOLUMES$RegisteredVolume.newBuilder()
                .setUuid(v.getUuid()).setName(v.getName()).setTenantDomain(v.getTenantId())
                .setDeleted(v.getDeleted()).addAllReplicaDeviceIds(getReplicaDeviceIds())
                .setReplicaSetVersion(v.getReplicaSetVersion())
                .setPreferredPrimaryReplicaId(getPreferredPrimaryReplicaDeviceId())
                .setHighLoadVolume(isHighLoadVolume())
                .setCreationTimestampMs(v.getCreationTimestampMs())
                .setLastFinishedScrubMs(v.getLastFinishedScrubMs())
                .setLastSuccessfulScrubMs(v.getLastSuccessfulScrubMs())
                .setExclusiveVolumeBucket(isExclusiveBucketVolume())
                .setTenantDefault(isDefaultBucketVolume())
                .addAllBucketName(getS3BucketNames());
        // The erasure timestamp is copied only when set, so the listing's own has-check tells
        // whether erasure was requested.
        if (v.hasErasureRequestTimestampMs()) {
            builder.setErasureRequestTimestampMs(v.getErasureRequestTimestampMs());
        }
        DIRVOLUMES$DynamicVolumeInfo info = context.getDynamicInfo();
        // Dynamic info is left out when the context has none, so the listing then carries only the
        // record-based fields.
        if (info != null) {
            builder.setDynamicInfo(info);
        }
        return builder.build();
    }

    @Override
    public String toString() {
        return "volume " + getUuid() + " (" + getName() + ")";
    }
}
