/*
 * Maps each file id, keyed by FileIdKeys.toKey(fileId), to a DynamicFileMetadata message in one
 * index of a Store. getMetadata and scanMetadata use the store, so setStore must be called before
 * them. The classifier reads and the batch writes do not use it.
 */
package com.peldavik.metadata.index;

import com.peldavik.metadata.attributes.storage.index.FileIdKeys;
import com.peldavik.proto.MRCDATAMODEL$DynamicFileMetadata;
import com.peldavik.database.cursor.Cursor;
import com.peldavik.storage.engine.Store;
import com.peldavik.db.log.LogSequenceNumber;
import com.peldavik.storage.scan.callback.ScanCallback;
import com.peldavik.storage.transaction.ErrorClassifier;
import com.peldavik.storage.transaction.WriteBatch;

/**
 * Allows reading & writing the dynamic file metadata index.
 */
public class DynamicFileMetadataIndex {
    /**
     * Keys are FileIdKeys.toKey(fileId). A missing key yields whatever the store or classifier
     * returns for absence.
     */
    private static final MRCDATAMODEL$DynamicFileMetadata DEFAULT_METADATA = MRCDATAMODEL$DynamicFileMetadata.getDefaultInstance();

    private final int indexId;
    private Store store;

    public DynamicFileMetadataIndex(int indexId) {
        this.indexId = indexId;
    }

    public void setStore(Store store) {
        this.store = store;
    }

    public int getIndexId() {
        return indexId;
    }

    public MRCDATAMODEL$DynamicFileMetadata getMetadata(long fileId, LogSequenceNumber lsn) {
        return (MRCDATAMODEL$DynamicFileMetadata) store.get(indexId, lsn,
                FileIdKeys.toKey(fileId), DEFAULT_METADATA);
    }

    public MRCDATAMODEL$DynamicFileMetadata getMetadataWithReader(long fileId, LogSequenceNumber consistentReader, ErrorClassifier errorClassifier) {
        // Same key and default instance as getMetadata, but read through the classifier's get with
        // the caller's LSN.
        return (MRCDATAMODEL$DynamicFileMetadata) errorClassifier.get(indexId, consistentReader, FileIdKeys.toKey(fileId), DEFAULT_METADATA);
    }

    public MRCDATAMODEL$DynamicFileMetadata getMetadataStrict(long fileId, LogSequenceNumber consistentReader, ErrorClassifier errorClassifier) {
        // Differs from getMetadataWithReader only in calling the classifier's getRequired.
        return (MRCDATAMODEL$DynamicFileMetadata) errorClassifier.getRequired(indexId, consistentReader, FileIdKeys.toKey(fileId), DEFAULT_METADATA);
    }

    public void putMetadata(long fileId, MRCDATAMODEL$DynamicFileMetadata metadata, WriteBatch batch) {
        batch.putMessage(indexId,
                FileIdKeys.toKey(fileId), metadata.toByteArray(), metadata);
    }

    public void putMetadataByKey(byte[] key, MRCDATAMODEL$DynamicFileMetadata metadata, WriteBatch batch) {
        assert key != null;
        batch.putMessage(indexId, key, metadata.toByteArray(), metadata);
    }

    public void deleteMetadata(long fileId, WriteBatch batch) {
        // A deletion is queued as a null value for the file's key.
        batch.put(indexId,
                FileIdKeys.toKey(fileId), null);
    }

    public Cursor scanMetadata(LogSequenceNumber snapshotLsn, byte[] lowerKeyIncl, boolean includeLowerKey,
                                             ScanCallback scanCallback) {
        // Ascends from lowerKeyIncl, including it only when includeLowerKey is set, with no upper
        // bound. The callback is passed through to the store.
        return store.scan(indexId, snapshotLsn,
                lowerKeyIncl, includeLowerKey,
                null /* upperKeyIncl */, false /* include upper key */,
                true, DEFAULT_METADATA, scanCallback);
    }
}
