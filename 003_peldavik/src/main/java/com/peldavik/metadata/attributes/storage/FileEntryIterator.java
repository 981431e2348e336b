package com.peldavik.metadata.attributes.storage;

import com.peldavik.metadata.accounting.FileIdEntry;

/**
 * Iterates file id index entries in batches: at most maxCount entries after a start file id.
 */
public class FileEntryIterator implements AutoCloseable {
    private final FileIdIndexIterator rows;
    private long remaining;

    public FileEntryIterator(FileIdIndexIterator rows, long maxCount) {
        this.rows = rows;
        this.remaining = maxCount > 0 ? maxCount : Long.MAX_VALUE;
    }

    public boolean hasNext() {
        return remaining > 0 && rows.hasNext();
    }

    public FileIdEntry nextEntry() {
        remaining--;
        FileIdIndexRow row = rows.nextRow();
        return new FileIdEntry(row.getFileId(), row.getRow(), row.getEntry());
    }

    @Override
    public void close() {
        rows.close();
    }
}
