package com.peldavik.metadata.attributes.storage.tree;

import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;

/**
 * Rows of a legacy (2.x) directory tree index from a start key on, as seen at a log position.
 */
public class LegacyDirectoryTreeLookup implements AutoCloseable {
    private final DirectoryTreeIterator rows;
    private final long pointOfViewLsn;

    public LegacyDirectoryTreeLookup(DirectoryTreeIterator rows, long pointOfViewLsn) {
        this.rows = rows;
        this.pointOfViewLsn = pointOfViewLsn;
    }

    public long getPointOfViewLsn() {
        return pointOfViewLsn;
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public DirectoryTreeRow nextRow() {
        return rows.nextRow();
    }

    @Override
    public void close() {
        rows.close();
    }
}
