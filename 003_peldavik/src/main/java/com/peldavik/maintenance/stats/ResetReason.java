package com.peldavik.maintenance.stats;

/**
 * Why a file's replicas had to be reset or repaired during a catch-up or scrub.
 */
public enum ResetReason {
    /** The replica set was inconsistent and was reset. */
    INCONSISTENT_REPLICA_SET_RESET,
    /** Resetting an inconsistent replica set failed. */
    REPLICA_CONSISTENCY_RESET_FAILURE,
    /** Repairing an erasure coded file failed. */
    EC_REPAIR_FAILURE
}
