package com.peldavik.copyfiles2;

/**
 * What happens to the source file once the target file has been committed.
 */
public enum CommitAction {
    /** Keeps the source file. */
    NONE, 
    /** Deletes the source file. */
    DELETE_SOURCE_FILE,     
}
