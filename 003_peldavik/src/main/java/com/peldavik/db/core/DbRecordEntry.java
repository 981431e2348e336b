package com.peldavik.db.core;

/**
 * A record of a database log entry or of an initial database layout: a write of one key of one
 * index.
 */
public class DbRecordEntry extends IndexField {

    public DbRecordEntry(int indexId, byte[] key, byte[] value) {
        super(indexId, key, value);
    }

    /** The key as stored in its index. */
    public byte[] getIndexedKey() {
        return getKey();
    }
}
