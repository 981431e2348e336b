package com.peldavik.data.replication2;

/**
 * The version and the commit ID of an object.
 */
class ObjectVersion {
    /**
     * Fields are final, so an update always puts a new instance; the reference comparisons after
     * put rely on this.
     */
    final long version;
    final long commitId;

    ObjectVersion(long version, long commitId) {
        this.version = version;
        this.commitId = commitId;
    }
}
