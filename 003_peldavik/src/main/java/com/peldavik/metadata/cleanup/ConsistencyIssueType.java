/*
 * Package-private list of fourteen consistency issue kinds; the constants carry no fields or
 * behavior.
 */
package com.peldavik.metadata.cleanup;

enum ConsistencyIssueType {
    CONCURRENTLY_DELETED,
    MISSING_LINK,
    INCOMPLETE,
    UNLINKED_WITHOUT_METADATA,
    UNLINKED,
    ORPHANED,
    UNDERLAY,
    DISCARDED,
    DISCARDED_UNCHECKED,
    SINGLE_LINK,
    SINGLE_LINK_REPAIRED,
    MULTI_LINK,
    COPY_FILES_TOMBSTONE_REMAINS,
    FILE_LAYOUT_CORRECTED
}
