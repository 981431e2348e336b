package com.peldavik.db.log;

/** Outcome of applying a replicated log entry to a backup replica. */
public enum ApplyResult {
    /** The entry was applied. */
    OK,
    /** The replica already has the entry. */
    OBSOLETE,
    /** Entries between the replica's last LSN and this one are missing. */
    STATE_MISSING,
    /** The replica holds another entry at this LSN. */
    CONFLICTING,
}
