package com.peldavik.metadata.accounting;

import com.google.protobuf.ByteString;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.database.cursor.CursorEntry;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.FileMetadataRecord;
import com.peldavik.metadata.index.DirectoryTreeIndexKeys;
import com.peldavik.metadata.store.keyvalue.accounting.VersionedEntry;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.storage.engine.Store;
import com.peldavik.storage.transaction.ErrorClassifier;

/**
 * Constants of the directory tree index keys, and the directory tree index of one volume database
 * as the entry and version iterators read it: cursors over it and its rows as versioned entries.
 */
public final class IndexKeyConstants {

    /** Separates the name from a decimal version in legacy keys ("name/5"). */
    public static final ByteString VERSION_SEPARATOR = ByteString.copyFromUtf8("/");

    /** Opens cursors on the indexes of a database. */
    public interface CursorSource {
        Cursor newCursor(int indexId, LogSequenceNumber lsn, byte[] from, byte[] to, boolean forward);
    }

    private final Store store;
    private final int indexId;
    private final ByteString volumeUuid;
    private final ByteString volumeName;

    public IndexKeyConstants(Store store, int indexId, ByteString volumeUuid, ByteString volumeName) {
        this.store = store;
        this.indexId = indexId;
        this.volumeUuid = volumeUuid;
        this.volumeName = volumeName;
    }

    public CursorSource getDatabase() {
        return (id, lsn, from, to, forward) -> store.scanRange(id, lsn, from, to, forward,
                MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
    }

    /** The id of the directory tree index in its current key version. */
    public int getCurrentVersion() {
        return indexId;
    }

    /**
     * The row as a versioned entry, tombstones included (flagged); null if its value cannot be
     * read, or if a request deleted it and deleted entries are not wanted. A row that only links a
     * file id (its metadata lives in the file id index) counts as moved and carries no metadata.
     */
    public VersionedEntry toVersionedEntry(CursorEntry entry, LogSequenceNumber lsn, Long parentIdHint,
            boolean includeDeleted, ErrorClassifier transaction) {
        byte[] key = entry.getKey();
        MRCDATAMODEL$DirectoryTreeIndexEntry value;
        try {
            value = entry.parseValue(MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance());
        } catch (RuntimeException e) {
            return null;
        }
        if (!includeDeleted && value.getDeletedByRpcRequestId() > 0) {
            return null;
        }
        boolean moved = !value.hasMetadata() && value.getFileId() > 0;
        boolean tombstone = value.getDeleted() || (!value.hasMetadata() && !moved);
        long parentId = parentIdHint != null ? parentIdHint : DirectoryTreeIndexKeys.parseParentId(key);
        ByteString name = DirectoryTreeIndexKeys.parseNameWithoutVersion(key);
        FileMetadataRecord metadata = value.hasMetadata() ? FileMetadataRecord.fromDirectoryTreeIndexEntry(value,
                key, parentId, name, volumeUuid, volumeName) : null;
        return new VersionedEntry(parentId, name, DirectoryTreeIndexKeys.parseVersion(key), metadata, tombstone,
                moved, key);
    }
}
