package com.peldavik.store.table;

import com.peldavik.db.core.ScanResult;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.storage.kv.KeyValueCursor;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterates the rows of a table scan in scan order. Rows are taken from the live table, so a scan
 * sees writes that happen while it runs only where it has not passed yet.
 */
public class DirectoryTreeIterator implements Cursor, KeyValueCursor {
    private final Iterator<DirectoryTreeRow> rows;
    private boolean closed;

    public DirectoryTreeIterator(Iterator<DirectoryTreeRow> rows) {
        this.rows = rows;
    }

    @Override
    public boolean hasNext() {
        return !closed && rows.hasNext();
    }

    public DirectoryTreeRow nextRow() {
        if (closed) {
            throw new NoSuchElementException("iterator closed");
        }
        return rows.next();
    }

    @Override
    public DirectoryTreeRow nextEntry() {
        return nextRow();
    }

    @Override
    public DirectoryTreeRow nextRecord() {
        return nextRow();
    }

    @Override
    public ScanResult nextResult() {
        return nextRow();
    }

    @Override
    public void close() {
        closed = true;
    }
}
