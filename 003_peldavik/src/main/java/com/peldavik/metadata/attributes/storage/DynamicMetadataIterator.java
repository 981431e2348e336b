/*
 * Wraps a row iterator over the dynamic file metadata index and turns each row into a FileEntry,
 * decoding the file id from the key and parsing the value as dynamic file metadata. The log
 * position it is built with is only carried along for callers, and closing it closes the rows.
 */
package com.peldavik.metadata.attributes.storage;

import com.peldavik.metadata.FileEntry;
import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;

/**
 * Iterates the dynamic file metadata index, one {@link FileEntry} per file.
 */
public class DynamicMetadataIterator implements AutoCloseable {
    private final DirectoryTreeIterator rows;
    private final long pointOfViewLsn;

    public DynamicMetadataIterator(DirectoryTreeIterator rows, long pointOfViewLsn) {
        this.rows = rows;
        this.pointOfViewLsn = pointOfViewLsn;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public FileEntry nextEntry() {
        DirectoryTreeRow row = rows.nextRow();
        // Only the first 8 key bytes are read, as the big-endian file id.
        return new FileEntry(FileIdKeys.toFileId(row.getKey()),
                row.parseValue(MRCDATAMODEL$DynamicFileMetadata.getDefaultInstance()));
    }

    public long getPointOfViewLsn() {
        return pointOfViewLsn;
    }

    @Override
    public void close() {
        rows.close();
    }
}
