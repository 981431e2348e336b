package com.peldavik.database.transaction;

import com.peldavik.storage.transaction.WriteBatch;

/** The writes of a transaction; a null value deletes the key. */
public interface WriteTransaction extends WriteBatch {
    void putValue(int indexId, byte[] key, byte[] value);
}
