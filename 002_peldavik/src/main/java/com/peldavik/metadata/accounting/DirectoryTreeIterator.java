/*
 * Scans a key range of the directory tree index through a cursor and returns one entry per parent
 * id and file name: the last record read for that key. Records marked deleted by an RPC request
 * are skipped. A chosen entry is also dropped when its metadata is null or was deleted at or
 * before the snapshot version. hasNext and peekKey both call advance, which fills current through
 * fetchNext. fetchNext reads one record of the next key ahead and parks it in pending. nextEntry
 * hands out current and lowers remaining, which caps how many entries are returned.
 */
package com.peldavik.metadata.accounting;

import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import com.google.protobuf.ByteString;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.db.core.ScanResult;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.db.transaction.MetadataException;
import com.peldavik.foundation.ErrorResponseException;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.attributes.EntryIterator;
import com.peldavik.metadata.index.DirectoryTreeIndex;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import com.peldavik.metadata.index.EntryResolver;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;

import java.util.NoSuchElementException;

/**
 * This iterator scans a {@link DirectoryTreeIndex} for entries between the given keys
 * and returns them as {@link DirectoryEntry} objects.
 *
 * In case of multiple entries for the same key, only the last one read is returned.
 */
public class DirectoryTreeIterator implements EntryIterator {

    /**
     * Key layout of the index; toEntry uses it to decode keys and peekKey uses it to re-encode
     * them.
     */
    private final DirectoryTreeKeyType keyType;
    private final Cursor cursor;
    @SuppressWarnings("unused")
    private final ByteString startKey;
    @SuppressWarnings("unused")
    private final ByteString endKey;
    /**
     * Turns each parsed index value into the FileMetadataRecord stored in the DirectoryEntry.
     */
    private final EntryResolver entryBuilder;
    private final LogSequenceNumber transaction;
    private final long snapshotVersion;

    /**
     * Entry ready to hand out; null until advance finds one, and null again after nextEntry
     * returns it.
     */
    private DirectoryEntry current;
    /**
     * First record of the following key, read while skipping past duplicates of the current key;
     * the next fetchNext starts from it.
     */
    private DirectoryEntry pending;
    /**
     * Entries still allowed to be returned; at zero, hasNext reports false even if the cursor
     * holds more.
     */
    private int remaining;

    public DirectoryTreeIterator(DirectoryTreeIndex index,
            EntryResolver entryBuilder, ByteString startKey,
            ByteString endKey, LogSequenceNumber transaction, long snapshotVersion,
            byte[] startKeyBytes, byte[] endKeyBytes, int remaining) {
        this.keyType = index.getVersionMode();
        this.cursor = index.scanRange(transaction, startKeyBytes, endKeyBytes, true);
        this.startKey = startKey;
        this.endKey = endKey;
        this.entryBuilder = entryBuilder;
        this.snapshotVersion = snapshotVersion;
        this.transaction = transaction;
        this.current = null;
        this.remaining = remaining;
    }

    @Override
    public boolean hasNext() {
        advance();
        // advance runs first and may consume cursor records, but repeated calls read nothing more
        // once current is set.
        return current != null && remaining > 0;
    }

    public DirectoryEntry nextEntry() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        assert current != null;
        remaining--;
        final DirectoryEntry result = current;
        // Clearing current makes the next hasNext fetch a new entry instead of returning this one
        // again.
        current = null;
        return result;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T next() {
        // The caller picks T, so a type other than DirectoryEntry fails with ClassCastException
        // where the result is assigned.
        return (T) nextEntry();
    }

    @Override
    public byte[] peekKey() {
        // Loads current without consuming it, so the following nextEntry returns the entry whose
        // key is built here; remaining is not consulted on this path.
        advance();
        if (current != null) {
            DirectoryEntry currentEntry = current;
            long parentId = currentEntry.getParentId();
            ByteString key = currentEntry.getFileName();
            // Example: for parent 7, name "a" and version 3, WITH_INLINE_VERSION_2X rebuilds the
            // key from all three values, while NO_INLINE_VERSION uses only 7 and "a".
            switch (keyType) {
                case WITH_INLINE_VERSION_2X:
                    return DirectoryTreeIndexKeys.makeVersionedKey(parentId,
                    key, currentEntry.getVersion());
                case NO_INLINE_VERSION:
                    return DirectoryTreeIndexKeys.makeKey(parentId, key);
                default:
                    throw new UnsupportedOperationException("Unknown key type: "
                            + keyType);
            }
        } else {
            return null;
        }
    }

     /** @see EntryIterator#close() */
    @Override
    public void close() {
        cursor.close();
        // Drops both buffered entries so neither is handed out after close.
        current = null;
        pending = null;
    }

    private void advance() {
        // Repeats until a visible entry is found or the cursor runs out; an invisible entry is
        // discarded and the next key is tried.
        while (current == null) {
            fetchNext();
            if (current == null) {
                // can't read more
                return;
            }
            if (!isVisible(current, snapshotVersion)) {
                // try again with the next entry
                current = null;
            }
        }
    }

    private void fetchNext() {
        if (current != null) {
            // we are at a valid entry
            return;
        }

        // Pending becomes current before reading on, and the loop below replaces it with any later
        // records of the same key.
        if (pending != null) {
            // there is a new possible entry
            current = pending;
            pending = null;
        }

        // find the last entry per key
        while (cursor.hasNext()) {
            // toEntry yields null for records deleted by an RPC request, so such a record neither
            // ends the current key nor replaces it.
            DirectoryEntry entry = toEntry(cursor.nextResult());
            if (entry == null) {
                // skip deleted entries
                continue;
            }
            // Example: with current at (5, "a") and the cursor yielding (5, "a") then (5, "b"),
            // the second (5, "a") replaces current; (5, "b") goes to pending and the loop stops.
            if (current != null
                    && (entry.getParentId() != current.getParentId()
                    || !entry.getFileName().equals(current.getFileName()))) {
                // moved to new entry, keep it for the next call
                pending = entry;
                break;
            }
            // same key, later entry
            current = entry;
        }
    }

    /**
     * Null metadata is never visible. Long.MAX_VALUE shows all other entries, deleted ones
     * included. Otherwise a deletion version of 0 means not deleted, and an entry deleted at 10 is
     * visible for snapshot 9 but hidden for 10 and above.
     */
    private static boolean isVisible(DirectoryEntry entry, long snapshotVersion) {
        FileMetadataRecord metadata = entry.getMetadata();
        if (metadata == null) {
            return false;
        }
        // Long.MAX_VALUE includes all entries
        if (snapshotVersion == Long.MAX_VALUE) {
            return true;
        }
        long deletedAtSnapshotVersion = metadata.getDeletedAtSnapshotVersion();
        return deletedAtSnapshotVersion == 0
                || snapshotVersion < deletedAtSnapshotVersion;
    }

    private DirectoryEntry toEntry(ScanResult result) {
        try {
            DirectoryTreeIndexKeys.validateKey(result.getKey());
            MRCDATAMODEL$DirectoryTreeIndexEntry entry = result.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
            // A positive deleting request id marks the record as removed; it is dropped before its
            // name and version are parsed.
            if (entry.getDeletedByRpcRequestId() > 0) {
                return null;
            }
            long parentId = DirectoryTreeIndexKeys.parseParentId(result.getKey());
            ByteString fileName;
            long version;
            switch (keyType) {
                case WITH_INLINE_VERSION_2X:
                    fileName = DirectoryTreeIndexKeys
                            .parseNameWithoutVersion(result.getKey());
                    version = DirectoryTreeIndexKeys.parseVersion(result
                            .getKey());
                    break;
                case NO_INLINE_VERSION:
                    fileName = DirectoryTreeIndexKeys
                            .parseName(result.getKey());
                    // Keys without an inline version report version 1 for every entry.
                    version = 1;
                    break;
                default:
                    throw new UnsupportedOperationException("Unknown key type: "
                            + keyType);
            }

            return new DirectoryEntry(parentId, fileName, version, entryBuilder
                .toResult(entry, result.getKey(), parentId, fileName,  transaction, null, true));
        } catch (ErrorResponseException | MetadataException exception) {
            // Checked failures from validation, parsing or resolving are wrapped unchecked,
            // because the iterator methods declare no exceptions.
            throw new RuntimeException(exception);
        }
    }

}
