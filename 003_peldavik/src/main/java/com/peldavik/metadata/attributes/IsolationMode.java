package com.peldavik.metadata.attributes;

/**
 * Database transaction isolation mode.
 */
public enum IsolationMode {
    /**
     * ISOLATED and NON_ISOLATED are the modes passed to createOperation; the status page reads
     * counters NON_ISOLATED.
     */
    ISOLATED,
    NON_ISOLATED
}
