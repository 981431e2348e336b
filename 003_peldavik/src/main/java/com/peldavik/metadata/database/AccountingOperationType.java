package com.peldavik.metadata.database;

/**
 * Namespace and data operations whose accounting effect is recorded in a volume's log.
 */
public enum AccountingOperationType {
    ADD_DIR,
    DELETE_DIR,
    ADD_FILE,
    DELETE_FILE,
    ADD_SPECIAL_FILE,
    DELETE_SPECIAL_FILE,
    ADD_AS_SNAPSHOT_FILE,
    CHOWN,
    CHGRP,
    UPDATE_DELETE_AFTER_RETENTION,
    UPDATE_FILE_SIZE,
    UPDATE_PLACEMENT,
    ADD_REPLICA,
    DELETE_REPLICA,
    ADD_SEGMENT,
    CREATE_PLACEMENT,
    REMOVE_SNAPSHOT_FILE,
    ADD_CATCH_UP_REQUIRED,
    REMOVE_CATCH_UP_REQUIRED,
    CREATE_STUB,
    DELETE_STUB,
    SET_FILE_ERROR,
    CLEAR_FILE_ERROR;

    /** The type with the ordinal, or null. */
    public static AccountingOperationType forOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : null;
    }
}
