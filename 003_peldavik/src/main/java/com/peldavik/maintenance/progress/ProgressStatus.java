/*
 * Lists the end states of a file's placement check, each flagged as error or not;
 * PlacementProgress counts error states as failed files and the rest as placed.
 */
package com.peldavik.maintenance.progress;

/**
 * The state a file's placement check ended in.
 */
public enum ProgressStatus {
    OK(false),
    ORPHANED_FILE(false),
    RETENTION_EXPIRED(false),
    REPLICA_SET_POLICY_MISMATCH(false),
    INCONSISTENT_FILESIZE(true),
    MAJORITY_INACCESSIBLE(true),
    LOST(true),
    EC_REPAIR_FAILED(true);

    private final boolean error;

    ProgressStatus(boolean error) {
        this.error = error;
    }

    public boolean isError() {
        return error;
    }
}
