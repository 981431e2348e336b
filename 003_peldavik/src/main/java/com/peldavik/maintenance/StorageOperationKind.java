package com.peldavik.maintenance;

/**
 * The remote EC operations a task sends to storage devices; the name is the operation type.
 */
enum StorageOperationKind {
    CATCH_UP_SEGMENT,
    REBUILD_OBJECT,
    REBUILD_STRIPES,
    CHECK_CONSISTENCY
}
