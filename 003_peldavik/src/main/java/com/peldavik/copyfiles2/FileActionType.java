package com.peldavik.copyfiles2;

/**
 * Enables distinguishing the copies path.
 */
public enum FileActionType {
    NONE,
    UPDATE_REPLICATION_FACTOR,
    /**
     * RECODE sets the recode flag when the tmp file is created.
     */
    RECODE,
    COPY,
}
