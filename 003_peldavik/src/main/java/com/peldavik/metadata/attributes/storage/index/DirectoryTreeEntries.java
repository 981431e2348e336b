package com.peldavik.metadata.attributes.storage.index;

import com.google.protobuf.ByteString;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.index.DirectoryTreeIndex;
import com.peldavik.proto.MRCDATAMODEL$DirectoryTreeIndexEntry;
import com.peldavik.replication.database.Volume;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.storage.transaction.WriteBatch;
import com.peldavik.store.table.DirectoryTreeIterator;

/**
 * The directory tree index of a volume database, with the row iterators the metadata accessor
 * needs on top of the plain entry access of {@link DirectoryTreeIndex}.
 */
public class DirectoryTreeEntries extends DirectoryTreeIndex {

    private Volume database;

    public DirectoryTreeEntries(int indexId, DirectoryTreeKeyType keyType) {
        super(indexId, keyType);
    }

    public void setDatabase(Volume database) {
        this.database = database;
        setStore(database);
    }
    /**
     * With exactMatch, the rows whose key starts with the given key; otherwise all rows from the
     * key on, in the given direction (descending: from the key downwards).
     */
    public DirectoryTreeIterator iterate(byte[] key, boolean exactMatch, boolean ascending) {
        if (exactMatch) {
            return database.iterate(getIndexId(), null, key, null, ascending,
                    MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
        }
        return ascending
                ? iterateFrom(null, key, null, true)
                : database.iterate(getIndexId(), null, null, false, key, true, false,
                        MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
    }

    /** Rows from fromKey (inclusive) to toKey (exclusive); null bounds are open. */
    public DirectoryTreeIterator iterateFrom(LogSequenceNumber lsn, byte[] fromKey, byte[] toKey, boolean ascending) {
        return database.iterate(getIndexId(), lsn, fromKey, true, toKey, false, ascending,
                MRCDATAMODEL$DirectoryTreeIndexEntry.getDefaultInstance(), null);
    }
    public static MRCDATAMODEL$DirectoryTreeIndexEntry orElse(MRCDATAMODEL$DirectoryTreeIndexEntry entry,
            MRCDATAMODEL$DirectoryTreeIndexEntry fallback) {
        return entry != null ? entry : fallback;
    }
}
