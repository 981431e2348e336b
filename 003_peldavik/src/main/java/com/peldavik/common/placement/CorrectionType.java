package com.peldavik.common.placement;

/** A change to a replica set. */
public enum CorrectionType {
    /** Add a replica on the device. */
    ADD,
    /** Remove the replica on the device. */
    DELETE,
    /** Remove the device from the replica set's metadata only (its data is gone). */
    METADATA_DELETE,
    /** Remove a replica whose data cannot be recovered anymore. */
    UNRECOVERABLE_DELETE
}
