package com.peldavik.metadata.policy;

import com.peldavik.common.access.TenantIdentity;
import com.peldavik.metadata.FileMetadataRecord;

/**
 * The subject of a policy evaluation: the file (or directory) record, the volume and tenant it is
 * placed in, and for new files the creation time.
 */
public class PolicyEvaluation {

    private final TenantIdentity placementSpec;
    private final FileMetadataRecord record;
    private final Long creationCtime;
    private final VolumeAccessor volume;

    private PolicyEvaluation(TenantIdentity placementSpec, FileMetadataRecord record, Long creationCtime,
            VolumeAccessor volume) {
        this.placementSpec = placementSpec;
        this.record = record;
        this.creationCtime = creationCtime;
        this.volume = volume;
    }

    public static PolicyEvaluation create(TenantIdentity placementSpec, FileMetadataRecord record,
            VolumeAccessor volume) {
        return new PolicyEvaluation(placementSpec, record, null, volume);
    }

    public static PolicyEvaluation createWithCtime(TenantIdentity placementSpec, FileMetadataRecord record,
            long creationCtime, VolumeAccessor volume) {
        return new PolicyEvaluation(placementSpec, record, creationCtime, volume);
    }

    public TenantIdentity getPlacementSpec() {
        return placementSpec;
    }

    public FileMetadataRecord getRecord() {
        return record;
    }

    /** The ctime of a file being created (seconds), else the record's. */
    public long getCtime() {
        return creationCtime != null ? creationCtime : record.getCtimeS();
    }

    public VolumeAccessor getVolume() {
        return volume;
    }

    @Override
    public String toString() {
        return "PolicyEvaluation(" + record.getId() + (creationCtime != null ? ", new" : "") + ")";
    }
}
