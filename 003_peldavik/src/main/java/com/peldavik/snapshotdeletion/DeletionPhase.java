/*
 * Phases of a snapshot deletion task, reported by its describe output.
 */
package com.peldavik.snapshotdeletion;

enum DeletionPhase {
    INITIALIZED,
    DETERMINING_SIZE_AND_FILE_COUNT_ESTIMATION,
    CREATING_TRANSACTION,
    DELETING_SNAPSHOT_WITH_FILES,
    FINISHING_TRANSACTION,
    FINISHED
}
