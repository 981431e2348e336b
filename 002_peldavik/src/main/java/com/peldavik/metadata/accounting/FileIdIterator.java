/*
 * Walks a cursor over the file id index and returns FileIdEntry objects for records that pass a
 * filter. It stops when the cursor ends, when filesLimit entries have been returned, or when the
 * record budget is spent. The two-argument constructor uses DEFAULT_FILTER with a budget of
 * Long.MAX_VALUE. The public four-argument constructor uses the configured entry limit, and the
 * package constructor takes an explicit budget. Runtime failures surface as
 * ErrorResponseException, thrown undeclared through SneakyThrows.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.constants.IntegerConstant;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.db.core.ScanResult;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.database.AccountingKeys;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;

import lombok.SneakyThrows;

/**
 * Iterator over the file id index.
 */
public class FileIdIterator implements AutoCloseable {

    /**
     * Public and non-final, so reassigning it changes the filter of every two-argument iterator
     * created afterwards.
     */
    public static FileIdFilter DEFAULT_FILTER = new DefaultFileIdFilter();
    public static final long START_FILE_ID = 0;

    private static final IntegerConstant ENTRY_LIMIT
            = new IntegerConstant("metadata.fileIdIndexIterator.entryLimit",
            25_000);

    private final Cursor cursor;
    private final FileIdFilter filter;
    private long remainingFiles;
    private long remainingEntries;
    private long lastFileId;
    private long entriesScanned;

    public FileIdIterator(Cursor cursor, long filesLimit) {
        this.cursor = cursor;
        this.filter = DEFAULT_FILTER;
        this.remainingFiles = filesLimit;
        this.remainingEntries = Long.MAX_VALUE;
    }

    public FileIdIterator(Cursor cursor, long filesLimit, AccountingKeys keys,
            FileIdFilter filter) {
        this.cursor = cursor;
        this.filter = filter;
        this.remainingFiles = filesLimit;
        this.remainingEntries = ENTRY_LIMIT.get();
    }

    FileIdIterator(Cursor cursor, long filesLimit, long entriesMax,
            FileIdFilter filter) {
        this.cursor = cursor;
        this.filter = filter;
        this.remainingFiles = filesLimit;
        this.remainingEntries = entriesMax;
    }

    @SneakyThrows
    public boolean hasNext() {
        boolean hasNext;
        try {
            hasNext = cursor.hasNext();
        } catch (RuntimeException e) {
            // A wrapped ErrorResponseException is unwrapped so callers see the original error; any
            // other runtime failure is wrapped in a new one.
            if (e.getCause() instanceof ErrorResponseException) {
                throw (ErrorResponseException) e.getCause();
            }
            throw new ErrorResponseException(e);
        }
        if (!hasNext) {
            lastFileId = START_FILE_ID;
        }
        return hasNext && remainingEntries > 0 && remainingFiles > 0;
    }

    @SneakyThrows
    public FileIdEntry nextFile() {
        try {
            while (hasNext()) {
                // Both counters move for every record read, accepted or not, so rejected records
                // still use up the budget.
                --remainingEntries;
                ++entriesScanned;
                ScanResult result = this.cursor.nextResult();
                long fileId = FileIdKeys.toFileId(result.getKey());
                lastFileId = fileId;

                // without a filter, every entry is returned
                if (filter == null) {
                    --remainingFiles;
                    // In this case the value is left unparsed until FileIdEntry needs it.
                    return new FileIdEntry(fileId, result);
                }
                MRCDATAMODEL$FileIdIndexEntry fileIdIndexEntry
                        = result.parseValue(MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance());
                // An accepted record is handed over with its parsed value, so FileIdEntry does not
                // parse it again.
                if (filter.accept(fileId, fileIdIndexEntry)) {
                    --remainingFiles;
                    return new FileIdEntry(fileId, result, fileIdIndexEntry);
                }
            }

            assert (lastFileId == START_FILE_ID || cursor.hasNext());
            return null;
        } catch (RuntimeException e) {
            if (e.getCause() instanceof ErrorResponseException) {
                throw (ErrorResponseException) e.getCause();
            }
            throw new ErrorResponseException(e);
        }
    }

    @Override
    public void close() {
        cursor.close();
    }

    public long getLastFileId() {
        return lastFileId;
    }

    public long getEntriesScanned() {
        return entriesScanned;
    }

}
