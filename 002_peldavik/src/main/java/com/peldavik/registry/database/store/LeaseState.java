package com.peldavik.registry.database.store;

/**
 * State of a virtual IP lease at a point in time.
 */
enum LeaseState {
    /** Held and within its validity. */
    VALID,
    /** Expired, but the holder may still use the IP until the safety period ends. */
    INVALID_SAFETY_PERIOD,
    /** Free. */
    INVALID
}
