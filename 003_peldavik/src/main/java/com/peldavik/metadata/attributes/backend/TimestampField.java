package com.peldavik.metadata.attributes.backend;

/**
 * The POSIX timestamps a timestamp update sets.
 */
public enum TimestampField {
    ATIME,
    CTIME_AND_MTIME
}
