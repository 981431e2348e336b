/*
 * Models one volume's replica placement: replication factor, the device ids holding replicas, the
 * primary replica's device, required and forbidden tags, failure domain type, metadata size, a
 * high-load flag and the replica set version. Factories build it from a metadata configuration, a
 * stored Volume record, or a registered-volume proto plus snapshot policy, each choosing a primary
 * with -1 when no replica id exists. Setters exist only for the primary id and version, but the
 * replica id list is handed out directly, so edits through its getter change the placement.
 * Equality compares every field, while hashing uses only the UUID.
 */
package com.peldavik.registry.placement;

import com.google.common.collect.Lists;
import com.peldavik.d.model.Volume;
import com.peldavik.proto.DIRVOLUMES;
import com.peldavik.proto.DIRVOLUMES$RegisteredVolume;
import com.peldavik.proto.GLOBALCONFIGURATION;
import com.peldavik.proto.GLOBALCONFIGURATION$FailureDomainType;
import com.peldavik.proto.VOLUMECONFIGURATION;
import com.peldavik.proto.VOLUMECONFIGURATION$PlacementConfiguration;
import com.peldavik.proto.VOLUMECONFIGURATION$VolumeMetadataConfiguration;
import com.peldavik.registry.database.dao.VolumeSnapshotPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * The replica placement of a single volume.
 */
public class VolumePlacement {

    private final String volumeUuid;
    private final String volumeName;
    private final int replicationFactor;
    /**
     * Private copy made in the constructor; resolveDevices keeps its order, and the factories fall
     * back to its first entry as the primary.
     */
    private final List replicaDeviceIds;
    /**
     * Both tag lists are stored as passed, not copied.
     */
    private final List requiredDeviceTags;
    private final List forbiddenDeviceTags;
    /**
     * The status page shows MACHINE when this is null.
     */
    private final GLOBALCONFIGURATION$FailureDomainType failureDomainType;
    // Not final, as it can change after creation.
    private long primaryReplicaDeviceId;
    // Size of the volume's checkpoints and logs in bytes.
    private final long metadataSizeBytes;
    private final boolean highLoadVolume;
    // The replica set version.
    private long replicaSetVersion;

    /**
     * Single constructor behind every factory; only the replica id list is copied, so two
     * placements built from one id list do not share it.
     */
    private VolumePlacement(String uuid,
                            String name,
                            int replicationFactor,
                            List replicaDeviceIds,
                            long primaryReplicaDeviceId,
                            List requiredDeviceTags,
                            List forbiddenDeviceTags,
                            GLOBALCONFIGURATION$FailureDomainType failureDomainType,
                            long metadataSizeBytes,
                            boolean highLoadVolume, long replicaSetVersion) {
        this.volumeUuid = uuid;
        this.volumeName = name;
        this.replicationFactor = replicationFactor;
        this.replicaDeviceIds = Lists.newArrayList(replicaDeviceIds);
        this.primaryReplicaDeviceId = primaryReplicaDeviceId;
        this.requiredDeviceTags = requiredDeviceTags;
        this.forbiddenDeviceTags = forbiddenDeviceTags;
        this.failureDomainType = failureDomainType;
        this.metadataSizeBytes = metadataSizeBytes;
        this.highLoadVolume = highLoadVolume;
        this.replicaSetVersion = replicaSetVersion;
    }

    /**
     * Builds a placement whose replica set version starts at 0; the replica ids are copied by the
     * constructor, the tag lists are kept as passed.
     */
    public static VolumePlacement create(String volumeUuid,
            String volumeName,
            int replicationFactor,
            List replicaDeviceIds,
            long primaryReplicaDeviceId,
            List requiredDeviceTags,
            List forbiddenDeviceTags,
            GLOBALCONFIGURATION$FailureDomainType failureDomainType,
            long metadataSizeBytes, boolean isHighLoadVolume) {
        return new VolumePlacement(volumeUuid, volumeName, replicationFactor,
                replicaDeviceIds, primaryReplicaDeviceId,
                requiredDeviceTags, forbiddenDeviceTags, failureDomainType, metadataSizeBytes,
                isHighLoadVolume, /*replicaSetVersion=*/0);
    }

    public static VolumePlacement fromMetadataConfiguration(VOLUMECONFIGURATION$VolumeMetadataConfiguration configuration, String volumeUuid, String volumeName, List deviceIds) {
        // Metadata size, high-load flag and version are fixed at 0, false and 0; the primary is
        // the first listed device id, or -1 when deviceIds is empty, so the list must hold Long
        // values for the cast.
        return new VolumePlacement(
            volumeUuid,
            volumeName,
            configuration.getReplicationFactor(),
            deviceIds,
            deviceIds.isEmpty() ? -1L : (Long) deviceIds.get(0),
            configuration.getPlacementConfiguration().getRequiredDeviceTags().getTagsList(),
            configuration.getPlacementConfiguration().getForbiddenDeviceTags().getTagsList(),
            configuration.getPlacementConfiguration().getFailureDomainType(),
            /*metadataSizeBytes=*/0,
            /*isHighLoadVolume=*/ false,
            /*version=*/ 0);
    }

    /**
     * Takes placement settings from the volume's metadata configuration and the replica ids,
     * primary and version from the record; metadataSizeBytes comes from the caller.
     */
    public static VolumePlacement fromVolumeRecord(Volume volume, long metadataSizeBytes) {
        VOLUMECONFIGURATION$VolumeMetadataConfiguration configuration =
                volume.getMetadataConfiguration();
        boolean isHighLoadVolume = volume.isHighLoadVolume();
        String uuid = volume.getUuid();
        // Primary choice, in order: the record's primary id if positive, else the preferred
        // primary if one is set, else the first replica id, else -1. For example primary 0,
        // preferred 7, replicas [3, 5] gives 7; primary 0, no preferred, replicas [3, 5] gives 3.
        long primaryDeviceIdFromDynamicState = volume.getPrimaryDeviceId();
        List replicaDeviceIds = new ArrayList<>(volume.getReplicaDeviceIds());
        return new VolumePlacement(uuid,
                                         volume.getName(),
                                         configuration.getReplicationFactor(),
                                         replicaDeviceIds,
                                         primaryDeviceIdFromDynamicState > 0 ?
                                         primaryDeviceIdFromDynamicState :
                                         (volume.hasPreferredPrimaryReplica() ?
                                          volume.getPreferredPrimaryReplicaDeviceId() :
                                          (replicaDeviceIds.isEmpty() ?
                                           -1L : (Long) replicaDeviceIds.get(0))),
                                         configuration.getPlacementConfiguration().
                                         getRequiredDeviceTags().getTagsList(),
                                         configuration.getPlacementConfiguration().
                                         getForbiddenDeviceTags().getTagsList(),
                                         configuration.getPlacementConfiguration().
                                         getFailureDomainType(),
                                         metadataSizeBytes, isHighLoadVolume,
                                         volume.getReplicaSetVersion());
    }

    /**
     * Takes replication factor and placement rules from the snapshot policy rather than the
     * volume, and sets the metadata size to the total checkpoint size plus the total log size.
     */
    public static VolumePlacement fromRegisteredVolume(
        DIRVOLUMES$RegisteredVolume volume,
        VolumeSnapshotPolicy snapshotPolicy) {
        String uuid = volume.getUuid();
        VOLUMECONFIGURATION$PlacementConfiguration placementConfiguration =
                snapshotPolicy.getPlacementConfiguration();
        // Primary choice here tests the preferred id for being positive rather than for being set:
        // dynamic 0, preferred 0, replicas [4] gives 4. Checkpoints of 300 and logs of 200 bytes
        // give a metadata size of 500.
        return new VolumePlacement(uuid,
                                   volume.getName(),
                                   snapshotPolicy.getReplicationFactor(),
                                   volume.getReplicaDeviceIdsList(),
                                   volume.getDynamicInfo().getPrimaryDeviceId() > 0 ?
                                   volume.getDynamicInfo().getPrimaryDeviceId() :
                                   (volume.getPreferredPrimaryReplicaId() > 0 ?
                                    volume.getPreferredPrimaryReplicaId() :
                                    (volume.getReplicaDeviceIdsList().isEmpty() ?
                                     -1L : volume.getReplicaDeviceIds(0))),
                                   placementConfiguration.getRequiredDeviceTags().getTagsList(),
                                   placementConfiguration.getForbiddenDeviceTags().getTagsList(),
                                   placementConfiguration.getFailureDomainType(),
                                   volume.getDynamicInfo().getTotalDatabaseCheckpointSize() +
                                   volume.getDynamicInfo().getTotalDatabaseLogSize(),
                                   volume.getHighLoadVolume(),
                                   volume.getReplicaSetVersion());
    }

    /**
     * Copies every field, including the current primary id and version; the replica id list gets
     * its own copy through the constructor, but the tag lists stay shared with the source.
     */
    public static VolumePlacement copyOf(VolumePlacement source) {
        return new VolumePlacement(
                source.getVolumeUuid(),
                source.getVolumeName(),
                source.getReplicationFactor(),
                source.getReplicaDeviceIds(),
                source.getPrimaryReplicaDeviceId(),
                source.getRequiredDeviceTags(),
                source.getForbiddenDeviceTags(),
                source.getFailureDomainType(),
                source.getMetadataSizeBytes(),
                source.isHighLoadVolume(),
                source.getReplicaSetVersion());
    }


    public String getVolumeUuid() {
        return volumeUuid;
    }

    public String getVolumeName() {
        return volumeName;
    }

    public int getReplicationFactor() {
        return replicationFactor;
    }

    /**
     * Returns the IDs of the devices hosting replicas of this volume.
     */
    public List getReplicaDeviceIds() {
        // Returns the stored list itself, so edits change this placement, its equality, and what
        // lacksQuorum and isUnderReplicated report.
        return replicaDeviceIds;
    }

    /**
     * Maps the entries of the #replicaDeviceIds list to their deviceInfos entries, in the same
     * order. IDs without an entry map to null.
     */
    public Collection resolveDevices(Map deviceInfos) {
        // Values from the map are cast to DeviceUsage, so it must hold DeviceUsage values keyed by
        // Long id; the collected list is new, so editing it leaves replicaDeviceIds untouched.
        return (Collection) replicaDeviceIds.stream().map(new DeviceByIdFunction(this, deviceInfos)).collect(Collectors.toList());
    }

    /**
     * Designates a replica as primary.
     */
    public void setPrimaryReplicaDeviceId(long primaryReplicaDeviceId) {
        // Any value is accepted, including -1 or an id not among the replicas.
        this.primaryReplicaDeviceId = primaryReplicaDeviceId;
    }

    public long getPrimaryReplicaDeviceId() {
        return primaryReplicaDeviceId;
    }

    public List getRequiredDeviceTags() {
        return requiredDeviceTags;
    }

    public List getForbiddenDeviceTags() {
        return forbiddenDeviceTags;
    }

    public GLOBALCONFIGURATION$FailureDomainType getFailureDomainType() {
        return failureDomainType;
    }

    public long getMetadataSizeBytes(){
        return metadataSizeBytes;
    }

    public boolean isHighLoadVolume() {
        return highLoadVolume;
    }

    public long getReplicaSetVersion() {
        return replicaSetVersion;
    }

    /**
     * Sets the replica set version.
     */
    public void setReplicaSetVersion(long version) {
        this.replicaSetVersion = version;
    }

    /**
     * Computed as ceil((rf + 1) / 2): a factor of 3 gives 2, 4 gives ceil(2.5) = 3, 1 gives 1 and
     * 0 gives ceil(0.5) = 1.
     */
    public int getQuorumSize() {
        // Majority of the replication factor.
        return (int) Math.ceil((getReplicationFactor() + 1.0) / 2.0);
    }

    /**
     * Counts the listed replica ids: with factor 3, ids [3] give 1 below quorum 2, so this is
     * true, while [3, 5] give false.
     */
    public boolean lacksQuorum() {
        return getReplicaDeviceIds().size() < getQuorumSize();
    }

    /**
     * True only while fewer ids are listed than the factor; a list longer than the factor also
     * reports false.
     */
    public boolean isUnderReplicated() {
        return getReplicaDeviceIds().size() < getReplicationFactor();
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof VolumePlacement)) {
            return false;
        } else {
            VolumePlacement otherRecord = (VolumePlacement) o;
            // Two placements of one UUID stop being equal once either's primary or version
            // changes; this placement's UUID and name must be non-null, or the equals calls on
            // them throw a NullPointerException.
            return  volumeUuid.equals(otherRecord.volumeUuid)
                    && volumeName.equals(otherRecord.volumeName)
                    && replicationFactor == otherRecord.replicationFactor
                    && replicaDeviceIds.equals(otherRecord.replicaDeviceIds)
                    && primaryReplicaDeviceId == otherRecord.primaryReplicaDeviceId
                    && replicaSetVersion == otherRecord.replicaSetVersion
                    && requiredDeviceTags.equals(otherRecord.requiredDeviceTags)
                    && forbiddenDeviceTags.equals(otherRecord.forbiddenDeviceTags)
                    && failureDomainType == otherRecord.failureDomainType
                    && metadataSizeBytes == otherRecord.metadataSizeBytes
                    && highLoadVolume == otherRecord.highLoadVolume;
        }
    }

    /**
     * Equal placements always share a UUID, so they hash alike as the equals contract requires.
     */
    @Override
    public int hashCode() {
        // Only the immutable UUID is hashed, so the hash stays stable when the setters are called.
        return Objects.hashCode(volumeUuid);
    }

    @Override
    public String toString() {
        // Lists are printed through Arrays.toString, giving for example: u "n" :
        // replicationFactor: 3, replicaDeviceIds: [3, 5], primaryReplicaDeviceId: 3 (version 0),
        // followed by tags, failure domain type, size and flag.
        StringBuilder record = new StringBuilder();
        record.append(volumeUuid).append(" \"").append(volumeName).append("\"");
        record.append(" : replicationFactor: ").append(replicationFactor);
        record.append(", replicaDeviceIds: ").append(Arrays.toString(this.replicaDeviceIds.toArray()));
        record.append(", primaryReplicaDeviceId: ").append(Long.valueOf(primaryReplicaDeviceId));
        record.append(" (version ").append(Long.valueOf(replicaSetVersion)).append(")");
        record.append(", requiredDeviceTags: ").append(Arrays.toString(this.requiredDeviceTags.toArray()));
        record.append(", forbiddenDeviceTags: ").append(Arrays.toString(this.forbiddenDeviceTags.toArray()));
        record.append(", failureDomainType: ").append(failureDomainType);
        record.append(", metadataSizeBytes: ").append(Long.valueOf(metadataSizeBytes));
        record.append(", isHighLoadVolume: ").append(highLoadVolume);
        return record.toString();
    }
}
