package com.peldavik.metadata.cleanup;

/**
 * What the volume cleanup found, or did, for one file id index entry.
 */
enum FileIdEntryOutcome {
    UNCHECKED,
    DISCARDED_UNCHECKED,
    KEPT_BECAUSE_LINK_EXISTS,
    UNLINKED_WITHOUT_METADATA,
    COPY_FILES_TOMBSTONE_REMAINS,
    UNLINKED,
    ORPHANED,
    MISSING_LINK,
    SINGLE_LINK,
    MULTI_LINK,
    CONCURRENTLY_DELETED,
    INCOMPLETE,
    SINGLE_LINK_REPAIRED,
    FILE_LAYOUT_CORRECTED,
    ADDED_MISSING_LAYOUT,
    ERROR_INDEX_CORRECTED
}
