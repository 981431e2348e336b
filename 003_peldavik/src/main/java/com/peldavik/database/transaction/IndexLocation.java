package com.peldavik.database.transaction;

/** Where a record is stored: its index and its key. */
public class IndexLocation {
    private final int indexId;
    private final byte[] key;

    public IndexLocation(int indexId, byte[] key) {
        this.indexId = indexId;
        this.key = key;
    }

    public int getIndexId() {
        return indexId;
    }

    public byte[] getKey() {
        return key;
    }
}
