package com.peldavik.db.core;

/**
 * One key/value write to an index of a database. A null value deletes the key.
 */
public class IndexField {
    private final int indexId;
    private final byte[] key;
    private final byte[] value;

    public IndexField(int indexId, byte[] key, byte[] value) {
        this.indexId = indexId;
        this.key = key;
        this.value = value;
    }

    public int getIndexId() {
        return indexId;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }

    /** Log records carry no version of their own; 0 marks an unversioned field. */
    public long getVersion() {
        return 0;
    }

    @Override
    public String toString() {
        return indexId + ":" + key.length + "B" + (value == null ? " deleted" : "=" + value.length + "B");
    }
}
