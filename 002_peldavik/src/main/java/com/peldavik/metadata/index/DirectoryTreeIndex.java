/*
 * Reads and writes one directory-tree index, selected by indexId, inside a Store. Reads go through
 * the store, or through an ErrorClassifier when one is given. Writes and deletes are only queued
 * on a WriteBatch, and scans return store cursors. Keys are built by DirectoryTreeIndexKeys, and
 * versionMode decides, by assertion, which of the plain or versioned key methods may be used.
 */
package com.peldavik.metadata.index;

import com.peldavik.metadata.attributes.storage.index.DirectoryTreeKeyType;
import static com.peldavik.metadata.index.DirectoryTreeIndexKeys.makeKey;
import static com.peldavik.metadata.index.DirectoryTreeIndexKeys.makeLegacyKey;
import static com.peldavik.metadata.index.DirectoryTreeIndexKeys.makeVersionedKey;

import com.google.protobuf.ByteString;
import com.google.protobuf.Message;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.storage.engine.Store;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.storage.transaction.WriteBatch;

/**
 * Reads and writes entries of a directory tree index. Keys start with the parent id followed by the name,
 * optionally followed by '/' and a 4-byte version.
 */
public class DirectoryTreeIndex {

    private final int indexId;
    private final DirectoryTreeKeyType versionMode;
    /**
     * Set after construction. Reads without a classifier and every scan dereference it, so
     * setStore must come first.
     */
    private Store store;

    public DirectoryTreeIndex(int indexId, DirectoryTreeKeyType versionMode) {
        this.indexId = indexId;
        this.versionMode = versionMode;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public int getIndexId() {
        return indexId;
    }

    public DirectoryTreeKeyType getVersionMode() {
        return versionMode;
    }

    public MRCDATAMODEL$DirectoryTreeIndexEntry getEntry(long parentId, ByteString name, LogSequenceNumber lsn, ErrorClassifier errorClassifier) {
        // Only valid for an index in NO_INLINE_VERSION mode, where the key is just the parent id
        // followed by the name.
        assert versionMode == DirectoryTreeKeyType.NO_INLINE_VERSION;
        return getEntryByKey(makeKey(parentId, name), lsn, errorClassifier);
    }

    public MRCDATAMODEL$DirectoryTreeIndexEntry getEntryWithVersion(long parentId, ByteString name, long version, LogSequenceNumber lsn, ErrorClassifier errorClassifier) {
        assert versionMode == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X;
        // Tries the binary versioned key first. For version 1 that key carries no suffix, so it is
        // the same as the plain parentId+name key.
        MRCDATAMODEL$DirectoryTreeIndexEntry result = getEntryByKey(makeVersionedKey(parentId, name, version), lsn, errorClassifier);
        if (result == null) {
            // fall back to the legacy key format
            result = getEntryByKey(makeLegacyKey(parentId, name, version), lsn, errorClassifier);
        }
        return result;
    }

    public MRCDATAMODEL$DirectoryTreeIndexEntry getEntryByKey(byte[] key, LogSequenceNumber lsn, ErrorClassifier errorClassifier) {
        MRCDATAMODEL$DirectoryTreeIndexEntry defaultEntry = MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance();
        // Without a classifier the store is read directly. The default instance is passed along as
        // the message type of the result.
        return (MRCDATAMODEL$DirectoryTreeIndexEntry) (errorClassifier == null ? store.get(indexId, lsn, key, defaultEntry) :
                errorClassifier.get(indexId, lsn, key, defaultEntry));
    }

    public MRCDATAMODEL$DirectoryTreeIndexEntry getEntryByKeyRequired(byte[] key, LogSequenceNumber lsn, ErrorClassifier errorClassifier) {
        MRCDATAMODEL$DirectoryTreeIndexEntry defaultEntry = MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance();
        return (MRCDATAMODEL$DirectoryTreeIndexEntry) errorClassifier.getRequired(indexId, lsn, key, defaultEntry);
    }

    public void putEntry(long parentId, ByteString name, MRCDATAMODEL$DirectoryTreeIndexEntry entry, WriteBatch batch) {
        // A parentId of 0 is allowed in any mode, and any other parent requires NO_INLINE_VERSION.
        assert parentId == 0 || versionMode == DirectoryTreeKeyType.NO_INLINE_VERSION;
        putEntryByKey(makeKey(parentId, name), entry, batch);
    }

    public void putEntryWithVersion(long parentId, ByteString name, long version, MRCDATAMODEL$DirectoryTreeIndexEntry entry, WriteBatch batch) {
        assert versionMode == DirectoryTreeKeyType.WITH_INLINE_VERSION_2X;
        putEntryByKey(makeVersionedKey(parentId, name, version), entry, batch);
    }

    public void putEntryByKey(byte[] key, MRCDATAMODEL$DirectoryTreeIndexEntry entry, WriteBatch batch) {
        assert key != null;
        // Serializes the entry once and passes both the bytes and the message to the batch.
        writeEntryBytes(key, entry.toByteArray(), entry, batch);
    }

    public void deleteEntry(long parentId, ByteString name, WriteBatch batch) {
        deleteByKey(makeKey(parentId, name), batch);
    }

    public void deleteEntryWithVersion(long parentId, ByteString name, long version, WriteBatch batch) {
        deleteByKey(makeVersionedKey(parentId, name, version), batch);
    }

    public void deleteByKey(byte[] key, WriteBatch batch) {
        // A deletion is queued as a put of a null value for the key.
        putRaw(key, (byte[]) null, batch);
    }

    private void putRaw(byte[] key, byte[] valueBytes, WriteBatch batch) {
        batch.put(indexId, key, valueBytes);
    }

    private void writeEntryBytes(byte[] key, byte[] value, Message entry, WriteBatch batch) {
        batch.putMessage(indexId, key, value, entry);
    }

    public Cursor scanFromKey(byte[] initialKey, boolean forward,
                                            boolean includeInitialKey) {
        // Forward scans start at initialKey with no upper bound and ascend. Backward scans have no
        // lower bound, end at initialKey and descend. Both read with a null LSN.
        if (forward) {
            return store.scan(indexId, null, initialKey, includeInitialKey,
                    null, false, true, MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
        }
        return store.scan(indexId, null, null, false,
                initialKey, includeInitialKey, false, MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
    }

    public Cursor scanPrefix(byte[] prefix) {
        // Scans keys only, ascending, from prefix inclusive. No upper bound is passed in this
        // call.
        return store.scanKeys(indexId, null, prefix, true,
                null, false, true);
    }

    public Cursor scanRange(LogSequenceNumber lsn, byte[] from, byte[]to, boolean forward) {
        return store.scanRange(indexId, lsn, from, to, forward, MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
    }

    public static MRCDATAMODEL$DirectoryTreeIndexEntry ifNotDeletedBy(MRCDATAMODEL$DirectoryTreeIndexEntry dirTreeIndexEntry, Long rpcId) {
        // Keeps an entry that carries no deleting request id, or whose deleting request id equals
        // rpcId. For example, an entry deleted by request 42 is returned for rpcId 42 and dropped
        // for rpcId 7 or null.
        if (dirTreeIndexEntry != null &&
                (!dirTreeIndexEntry.hasDeletedByRpcRequestId() ||
                        rpcId != null && dirTreeIndexEntry.getDeletedByRpcRequestId() == rpcId)) {
            return dirTreeIndexEntry;
        }
        return null;
    }

}
