package com.peldavik.metadata.attributes.storage.tree;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.accounting.DirectoryEntry;

/**
 * One row of a directory tree index, decoded: parent id, name and row version from the key, the
 * file's metadata and deletion state from the value.
 */
public class DirectoryTreeRecord extends DirectoryEntry {
    /** A tombstone row with neither metadata nor file id. */
    private final boolean onlyDeleted;
    private final boolean deleted;
    private final byte[] key;

    public DirectoryTreeRecord(long parentId, ByteString fileName, long version, FileMetadataRecord metadata,
            boolean onlyDeleted, boolean deleted, byte[] key) {
        super(parentId, fileName, version, metadata);
        this.onlyDeleted = onlyDeleted;
        this.deleted = deleted;
        this.key = key;
    }
    /** True for a tombstone and for a row that still has content but carries the deleted flag. */
    public boolean isDeleted() {
        return onlyDeleted || deleted;
    }

    public byte[] getKey() {
        return key;
    }
}
