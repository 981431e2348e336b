/*
 * Holds one directory tree entry after resolution as an immutable value: the parent id and file
 * name that form its index key, the version decoded from that key, and the metadata record
 * resolved for it.
 */
package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.FileMetadataRecord;

/** A resolved directory entry. */
public class DirectoryEntry {
    private final long parentId;
    private final ByteString fileName;
    private final long version;
    private final FileMetadataRecord metadata;

    /**
     * DirectoryTreeIterator builds these, passing version 1 when the index keys carry no inline
     * version.
     */
    protected DirectoryEntry(long parentId, ByteString fileName, long version,
            FileMetadataRecord metadata) {
        this.parentId = parentId;
        this.fileName = fileName;
        this.version = version;
        this.metadata = metadata;
    }

    public long getParentId() {
        return parentId;
    }

    public ByteString getFileName() {
        return fileName;
    }

    public long getVersion() {
        return version;
    }

    public FileMetadataRecord getMetadata() {
        return metadata;
    }
}
