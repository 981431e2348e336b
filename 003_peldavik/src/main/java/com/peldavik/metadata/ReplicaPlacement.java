package com.peldavik.metadata;

/**
 * What the size and file count of a volume (or of its files on some devices) is counted by.
 */
public enum ReplicaPlacement {
    /** Each file once, by its logical size. */
    LOGICAL,
    /** Each file by the bytes stored on the devices (all replicas and stripes). */
    PHYSICAL,
    /** Only the stripes marked as requiring catch-up. */
    CATCH_UP_DEMAND,
    /** Only the segments that are not placed by the target failure domain type. */
    FAILURE_DOMAIN_TARGET_DEMAND
}
