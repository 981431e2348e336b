package com.peldavik.copyfiles2;

/**
 * A copy file task consists of several steps. The failed step is
 * attached to the error result.
 */
public enum TaskOperation {
    /**
     * Names appear in error text via TaskError, so renaming changes messages.
     */
    UPDATE_REPLICATION_FACTOR,    
    CREATE_TMP_FILE,    
    COPY_FILE_DATA,    
    UPDATE_METADATA,    
    COMMIT_TMP_FILE,    
    COMMIT_FILE_RECODE,
    COMMIT_FILE_COPY,
    SYMLINK,
}
