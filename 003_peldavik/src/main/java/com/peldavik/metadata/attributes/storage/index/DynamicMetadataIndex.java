package com.peldavik.metadata.attributes.storage.index;

import com.peldavik.storage.scan.callback.ScanCallback;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.metadata.index.DynamicFileMetadataIndex;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.replication.database.Volume;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.store.table.DirectoryTreeIterator;

/**
 * The dynamic file metadata index of a volume database (file layouts, states, stubs), keyed by
 * file id, with reads through a transaction and row iteration.
 */
public class DynamicMetadataIndex extends DynamicFileMetadataIndex {

    private Volume database;

    public DynamicMetadataIndex(int indexId) {
        super(indexId);
    }

    public void setDatabase(Volume database) {
        this.database = database;
        setStore(database);
    }

    /** Rows from fromKey (or the first/last row) on, in the given direction. */
    public DirectoryTreeIterator iterate(LogSequenceNumber lsn, byte[] fromKey, boolean ascending,
            ScanCallback callback) {
        return ascending
                ? database.iterate(getIndexId(), lsn, fromKey, true, null, false, true,
                        MRCDATAMODEL$DynamicFileMetadata.getDefaultInstance(), callback)
                : database.iterate(getIndexId(), lsn, null, false, fromKey, true, false,
                        MRCDATAMODEL$DynamicFileMetadata.getDefaultInstance(), callback);
    }

    public MRCDATAMODEL$DynamicFileMetadata readMetadata(long fileId, LogSequenceNumber lsn, ErrorClassifier reader) {
        return reader == null ? getMetadata(fileId, lsn) : getMetadataWithReader(fileId, lsn, reader);
    }
}
