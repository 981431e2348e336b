/*
 * Walks a cursor of dynamic file metadata records and returns those that are not tombstones as
 * DynamicFileEntry objects. It stops when the cursor ends, when maxFiles entries have been
 * returned, or when the budget of scanned records runs out. getLastFileId reports the id reached,
 * which resets to START_FILE_ID once the cursor is exhausted.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.db.core.ScanResult;

import java.nio.ByteBuffer;

public class DynamicFileIterator implements AutoCloseable {

    public final static long START_FILE_ID = 0;

    /**
     * Cap on records read per iterator, tombstones included, from the named constant with 25000 as
     * its default.
     */
    private final static IntegerConstant ENTRY_LIMIT =
        new IntegerConstant(
            "metadata.dynamicIterator.entryLimit", 25_000);

    private final Cursor cursor;

    private long remainingFiles;
    private long remainingEntries;
    private long lastFileId;

    public DynamicFileIterator(Cursor cursor, long maxFiles) {
        this.cursor = cursor;
        this.remainingFiles = maxFiles;
        this.remainingEntries = ENTRY_LIMIT.get();
    }

    public boolean hasNext() {
        boolean hasNext = cursor.hasNext();
        if (!hasNext) {
            // An exhausted cursor resets lastFileId, so getLastFileId then reports START_FILE_ID.
            lastFileId = START_FILE_ID;
        }
        return hasNext && remainingEntries > 0 && remainingFiles > 0;
    }

    public DynamicFileEntry nextFile() {
        while (hasNext()) {
            --remainingEntries;
            ScanResult result = cursor.nextResult();
            if (result.isTombstone()) {
                // A tombstone read as the last allowed record still sets lastFileId, keeping the
                // position reached although nothing is returned.
                if (remainingEntries == 0) {
                    lastFileId = readFileId(result);
                }
                continue;
            }
            assert !result.isIncomplete();
            DynamicFileEntry entry = new DynamicFileEntry(result);
            lastFileId = entry.getFileId();
            --remainingFiles;
            return entry;
        }
        return null;
    }

    @Override
    public void close() {
        cursor.close();
    }

    /** Return id of last read metadata entry. */
    public long getLastFileId() {
        assert !cursor.hasNext() || lastFileId > START_FILE_ID :
            "invalid cursor on incomplete index iteration";
        return lastFileId;
    }

    /** Return number of scanned entries */
    public long getEntriesScanned() {
        assert !cursor.hasNext() || remainingEntries == 0 || remainingFiles == 0
                : "call only  on completed iteration";
        // Example: with a limit of 25000 and 24990 remaining, 10 records were scanned.
        return ENTRY_LIMIT.get() - remainingEntries;
    }

    static long readFileId(ScanResult result) {
        // The file id is the first eight bytes of the key, read as a big-endian long.
        return ByteBuffer.wrap(result.getKey()).getLong();
    }
}
