/*
 * Wraps a row iterator over the file id index and hands out each row as a FileIdIndexRow. Each
 * nextRow call records the row's file id, readable through getId(), and passes the row to an
 * optional consumer before returning it. The log position and accounting are only held for
 * callers.
 */
package com.peldavik.metadata.attributes.storage;

import com.peldavik.metadata.attributes.VolumeAccounting;
import com.peldavik.store.table.DirectoryTreeIterator;

/**
 * Iterates the rows of the file id index. getId() is the file id of the last row handed out, so
 * a later scan can resume after it.
 */
public class FileIdIndexIterator implements AutoCloseable {
    private final DirectoryTreeIterator rows;
    private final long pointOfViewLsn;
    private final VolumeAccounting accounting;
    private final ResultConsumer consumer;
    /**
     * Zero until the first nextRow call, so getId() before any row returns 0.
     */
    private long lastId;

    public FileIdIndexIterator(DirectoryTreeIterator rows, long pointOfViewLsn, VolumeAccounting accounting,
            ResultConsumer consumer) {
        this.rows = rows;
        this.pointOfViewLsn = pointOfViewLsn;
        this.accounting = accounting;
        this.consumer = consumer;
    }

    public FileIdIndexIterator(DirectoryTreeIterator rows, long pointOfViewLsn) {
        this(rows, pointOfViewLsn, null, null);
    }

    public boolean hasNext() {
        return rows.hasNext();
    }

    public FileIdIndexRow nextRow() {
        FileIdIndexRow row = new FileIdIndexRow(rows.nextRow());
        lastId = row.getFileId();
        // The short constructor leaves the consumer null, so rows then go to no one.
        if (consumer != null) {
            consumer.accept(row);
        }
        return row;
    }

    public long getId() {
        return lastId;
    }

    public long getPointOfViewLsn() {
        return pointOfViewLsn;
    }

    public VolumeAccounting getAccounting() {
        return accounting;
    }

    @Override
    public void close() {
        rows.close();
    }
}
