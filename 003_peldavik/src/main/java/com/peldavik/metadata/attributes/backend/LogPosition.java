package com.peldavik.metadata.attributes.backend;

/**
 * Which end of a volume database's log a log sequence number is asked for.
 */
public enum LogPosition {
    /** The last entry written to the log. */
    LAST_WRITTEN,
    /** The last entry applied to the database. */
    LAST_APPLIED
}
