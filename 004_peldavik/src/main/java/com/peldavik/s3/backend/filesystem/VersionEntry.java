package com.peldavik.s3.backend.filesystem;

/**
 * One version of an object in a version listing, or a common prefix (version id null).
 */
public class VersionEntry {
    private final String objectName;
    private final String versionId;
    private final boolean deleteMarker;

    VersionEntry(String objectName, String versionId, boolean deleteMarker) {
        this.objectName = objectName;
        this.versionId = versionId;
        this.deleteMarker = deleteMarker;
    }

    static VersionEntry of(String objectName, String versionId) {
        return new VersionEntry(objectName, versionId, false);
    }

    public String getObjectName() {
        return objectName;
    }

    public String getVersionId() {
        return versionId;
    }

    public boolean isDeleteMarker() {
        return deleteMarker;
    }
}
