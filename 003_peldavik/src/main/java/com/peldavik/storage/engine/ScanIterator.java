package com.peldavik.storage.engine;

import com.peldavik.database.cursor.Cursor;

/** The cursor a {@link Store} scan returns. */
public interface ScanIterator extends Cursor {
}
