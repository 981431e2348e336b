package com.peldavik.database.cursor;

import com.peldavik.db.core.ScanResult;

/** Iterates the entries of an index scan in key order. */
public interface Cursor extends AutoCloseable {
    boolean hasNext();

    CursorEntry nextEntry();

    ScanResult nextResult();

    @Override
    void close();
}
