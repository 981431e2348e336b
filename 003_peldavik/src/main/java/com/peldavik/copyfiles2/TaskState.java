package com.peldavik.copyfiles2;

/**
 * Simplified state of a task.
 */
public enum TaskState {
    NO_ACTION_REQUIRED,    
    UPDATED_REPLICATION_FACTOR,    
    /**
     * Every successful callback in this package reports FINISHED.
     */
    FINISHED,
}
