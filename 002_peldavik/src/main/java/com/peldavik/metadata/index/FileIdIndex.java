/*
 * Maps each file id, keyed by FileIdKeys.toKey, to a FileIdIndexEntry in one index of a Store.
 * Reads go through the store or an ErrorClassifier, and every read uses a null LSN. Writes and
 * deletes are queued on a WriteBatch after an assertion rejects entries whose POSIX attributes
 * have a link count but no mode. iterate needs the Volume given to setDatabase, which also becomes
 * the store.
 */
package com.peldavik.metadata.index;

import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.google.protobuf.Message;
import com.peldavik.proto.MRCDATAMODEL$FileIdIndexEntry;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.storage.engine.Store;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.storage.transaction.WriteBatch;
import com.peldavik.replication.database.Volume;
import com.peldavik.store.table.DirectoryTreeIterator;

/**
 * Allows reading & writing the file id index.
 */
public class FileIdIndex {

    private final int indexId;
    private Store store;
    /**
     * Only setDatabase sets this field. After setStore alone it stays null and iterate cannot be
     * used.
     */
    private Volume database;

    public FileIdIndex(int indexId) {
        this.indexId = indexId;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public void setDatabase(Volume database) {
        this.database = database;
        setStore(database);
    }

    /** The rows from fromKey (or the first row) on, ascending by file id. */
    public DirectoryTreeIterator iterate(LogSequenceNumber lsn, byte[] fromKey, Message defaultInstance) {
        // Mirrors a forward scan: fromKey inclusive (or the first row when it is null), no upper
        // bound, ascending.
        return database.iterate(indexId, lsn, fromKey, true, null, false, true, defaultInstance, null);
    }

    public int getIndexId() {
        return indexId;
    }

    public MRCDATAMODEL$FileIdIndexEntry getEntry(long versionId, ErrorClassifier errorClassifier) {
        return getEntryByKey(FileIdKeys.toKey(versionId), errorClassifier);
    }

    public MRCDATAMODEL$FileIdIndexEntry getEntryByKey(byte[] versionId, ErrorClassifier errorClassifier) {
        MRCDATAMODEL$FileIdIndexEntry defaultEntry = MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance();

        // Both paths read with a null LSN. The classifier is used only when it is given.
        return errorClassifier == null ? (MRCDATAMODEL$FileIdIndexEntry) store.get(indexId, null, versionId, defaultEntry) :
                (MRCDATAMODEL$FileIdIndexEntry) errorClassifier.get(indexId, (LogSequenceNumber) null, versionId, (Message) defaultEntry);
    }

    public MRCDATAMODEL$FileIdIndexEntry getEntryByKeyRequired(byte[] versionId, ErrorClassifier errorClassifier) {
        MRCDATAMODEL$FileIdIndexEntry defaultEntry = MRCDATAMODEL$FileIdIndexEntry.getDefaultInstance();
        return (MRCDATAMODEL$FileIdIndexEntry) errorClassifier.getRequired(indexId, null, versionId, defaultEntry);
    }

    public void putEntry(long fileId, MRCDATAMODEL$FileIdIndexEntry entry, WriteBatch batch) {
        // Checked only with assertions enabled. The message calls store.getName(), so the store
        // must be set before a failing write.
        assert isValidEntry(entry) :
                "Refusing to write " + store.getName() + ":" + fileId + " " + entry;
        batch.putMessage(indexId, FileIdKeys.toKey(fileId),
                entry.toByteArray(), entry);
    }

    public void putEntryByKey(byte[] key, MRCDATAMODEL$FileIdIndexEntry entry, WriteBatch batch) {
        assert key != null;
        assert isValidEntry(entry) :
                "Refusing to write " + store.getName() + ":" + FileIdKeys.toFileId(key) + " " + entry;
        batch.putMessage(indexId, key, entry.toByteArray(), entry);
    }

    /**
     * Detects broken entries that carry a link count but no mode.
     */
    private static boolean isValidEntry(MRCDATAMODEL$FileIdIndexEntry entry) {
        // For example, POSIX attributes with a link count of 2 and no mode are rejected. Entries
        // with no POSIX attributes, or with a mode, pass.
        return !(entry.getMetadata().hasPosixAttrs() &&
                entry.getMetadata().getPosixAttrs().hasNlinks() &&
                !entry.getMetadata().getPosixAttrs().hasMode());

    }

    public void deleteEntry(long version, WriteBatch batch) {
        // A deletion is a null value under FileIdKeys.toKey of the argument.
        batch.put(indexId,
                FileIdKeys.toKey(version), null);
    }

    public void deleteEntryByKey(byte[] key, WriteBatch batch) {
        assert key != null;
        batch.put(indexId, key, null);
    }

    public Cursor scanEntries(LogSequenceNumber snapshotLsn, byte[] lowerKeyIncl, Message defaultInstance) {
        // Unlike the other scans, lowerKeyIncl itself is excluded. The scan ascends with no upper
        // bound.
        return store.scan(indexId, snapshotLsn,
                lowerKeyIncl, false,
                null /* upperKeyIncl */, false /* include upper key */,
                true, defaultInstance, null);
    }

}
