/*
 * Reads directory tree rows in ascending order from fromKey (inclusive) to toKey (exclusive) and
 * decodes each through the accessor. It keeps only the rows that decode to a record, are not
 * deleted and have a version at or below the snapshot version. hasNext looks ahead and caches the
 * found record in next, and next() hands it out and counts it against the limit.
 */
package com.peldavik.metadata.attributes.storage.tree;

import com.google.protobuf.ByteString;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.attributes.storage.DatabaseAccessor;
import com.peldavik.store.table.DirectoryTreeIterator;

import java.util.NoSuchElementException;

/**
 * The decoded directory tree rows (legacy keys with inline versions) between two keys (null:
 * open), at most maxCount of them (0: no limit), as of a snapshot version: rows of later versions
 * and deleted rows are left out.
 */
public class DirectoryTreeEntryLookup implements EntryIterator {
    private final ByteString volumeName;
    private final DatabaseAccessor accessor;
    private final DirectoryTreeIterator rows;
    private final long snapshotVersion;
    private int remaining;
    private DirectoryTreeRecord next;

    public DirectoryTreeEntryLookup(ByteString volumeName, DatabaseAccessor accessor, byte[] fromKey, byte[] toKey,
            int maxCount, long snapshotVersion) {
        this.volumeName = volumeName;
        this.accessor = accessor;
        this.snapshotVersion = snapshotVersion;
        // A negative maxCount also removes the limit, just as 0 does.
        this.remaining = maxCount > 0 ? maxCount : Integer.MAX_VALUE;
        this.rows = accessor.getDatabase().iterate(accessor.getDirectoryTreeIndexId(), null, fromKey, true, toKey,
                false, true, com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
    }

    @Override
    public boolean hasNext() {
        // Skipped rows do not use up the limit; only next() lowers remaining. With maxCount 2 and
        // three rows of which the second is deleted, the first and third are returned.
        while (next == null && remaining > 0 && rows.hasNext()) {
            DirectoryTreeRecord record = accessor.readDirectoryTreeRecord(rows.nextRow(), null, null, true, null);
            if (record != null && !record.isDeleted() && record.getVersion() <= snapshotVersion) {
                next = record;
            }
        }
        return next != null;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T next() {
        if (!hasNext()) {
            throw new NoSuchElementException(volumeName.toStringUtf8());
        }
        DirectoryTreeRecord result = next;
        next = null;
        remaining--;
        return (T) result;
    }

    @Override
    public byte[] peekKey() {
        // Peeking can read and skip rows ahead, but the cached record stays for the next call to
        // next().
        return hasNext() ? next.getKey() : null;
    }

    @Override
    public void close() {
        rows.close();
    }
}
