/*
 * Names one snapshot, by volume UUID and snapshot name, that the health manager decided to delete,
 * with the audit text explaining why. The object is immutable.
 */
package com.peldavik.server.healthmanager.decision;

/**
 * A snapshot the health manager decided to delete.
 */
public class SnapshotDeletion {
    private final String volumeUuid;
    private final String snapshotName;
    private final String auditDetails;

    public SnapshotDeletion(String volumeUuid, String snapshotName, String auditDetails) {
        this.volumeUuid = volumeUuid;
        this.snapshotName = snapshotName;
        this.auditDetails = auditDetails;
    }

    public String getVolumeUuid() {
        return volumeUuid;
    }

    public String getSnapshotName() {
        return snapshotName;
    }

    public String getAuditDetails() {
        return auditDetails;
    }

    @Override
    public String toString() {
        // Prints only volume and snapshot, for example "v1:daily"; the audit text is left out.
        return volumeUuid + ":" + snapshotName;
    }
}
