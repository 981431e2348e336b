/*
 * Kinds of log entry reported by getType(), one for each record kind LogEntry.read dispatches on.
 */
package com.peldavik.db.log.entry;

public enum LogEntryType {
    DB_CREATE,
    DB_DELETE,
    UPDATE,
    EPOCH_CHANGE,
    REPLICA_ADD,
    REPLICA_REMOVE,
    SET_COMPARATOR,
}
