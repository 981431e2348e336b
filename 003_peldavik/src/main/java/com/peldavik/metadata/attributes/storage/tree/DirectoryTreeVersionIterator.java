package com.peldavik.metadata.attributes.storage.tree;

import com.google.protobuf.ByteString;
import com.peldavik.database.transaction.ReadTransaction;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import com.peldavik.store.table.DirectoryTreeIterator;
import com.peldavik.store.table.DirectoryTreeRow;

import java.util.NoSuchElementException;

/**
 * Iterates the stored row versions of one directory entry on a versioned (2.x) directory tree
 * index: the rows under the entry's base key whose name, without the version suffix, is the
 * entry's name. Rows with a version above maxVersion are skipped.
 */
public class DirectoryTreeVersionIterator implements AutoCloseable {
    private final DatabaseAccessor accessor;
    private final DirectoryTreeIterator rows;
    private final ByteString name;
    private final long maxVersion;
    private final LogSequenceNumber pointOfView;
    private final Long mustMatchRowVersion;
    private final boolean ascending;
    private final ReadTransaction tx;
    private DirectoryTreeRecord next;

    /**
     * @param pointOfView the LSN to read the metadata at; any other value reads the latest state
     */
    public DirectoryTreeVersionIterator(DatabaseAccessor accessor, byte[] baseKey, long maxVersion,
            Object pointOfView, Long mustMatchRowVersion, boolean ascending, ReadTransaction tx) {
        this.accessor = accessor;
        this.name = DirectoryTreeIndexKeys.parseName(baseKey);
        this.maxVersion = maxVersion;
        this.pointOfView = pointOfView instanceof LogSequenceNumber ? (LogSequenceNumber) pointOfView : null;
        this.mustMatchRowVersion = mustMatchRowVersion;
        this.ascending = ascending;
        this.tx = tx;
        this.rows = accessor.getDirectoryTreeIterator(baseKey, true, ascending);
    }

    public boolean hasNext() {
        while (next == null && rows.hasNext()) {
            DirectoryTreeRow row = rows.nextRow();
            if (!DirectoryTreeIndexKeys.parseNameWithoutVersion(row.getKey()).equals(name)
                    || DirectoryTreeIndexKeys.parseVersion(row.getKey()) > maxVersion) {
                continue;
            }
            next = accessor.readDirectoryTreeRecord(row, pointOfView, mustMatchRowVersion, ascending, tx);
        }
        return next != null;
    }

    public DirectoryTreeRecord nextRecord() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        DirectoryTreeRecord result = next;
        next = null;
        return result;
    }

    @Override
    public void close() {
        rows.close();
    }
}
