package com.peldavik.common.placement;

/** The state of a replica set, as a placement check finds it. */
public enum CorrectionStatus {
    /** As it should be. */
    OK,
    /** Deviates, and the corrections fix it. */
    CORRECTABLE,
    /** Has more or fewer replicas than its replication factor. */
    UNMATCHED_REPLICATION_FACTOR,
    /** Violates the placement rules (e.g. two replicas in one failure domain). */
    PLACEMENT_VIOLATED
}
