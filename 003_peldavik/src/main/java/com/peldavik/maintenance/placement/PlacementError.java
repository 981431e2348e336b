package com.peldavik.maintenance.placement;

/**
 * How placing one file (moving or correcting its replicas) ended: OK, or why it did not. The
 * rebalance task drops a file for the reasons that mean the file or its replica is gone.
 */
public enum PlacementError {
    OK,
    REPLICA_SET_POLICY_MISMATCH,
    REPLICA_PLACING_FAILED,
    FILE_UNKNOWN_TO_VOLUME,
    FILE_VOLUME_DELETED,
    ORPHANED_FILE,
    REPLICA_UNKNOWN_TO_FILE,
    SEGMENT_UNKNOWN_TO_LAYOUT
}
