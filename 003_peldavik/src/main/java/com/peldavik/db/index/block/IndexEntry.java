package com.peldavik.db.index.block;

/** One key/value pair of an index, as stored in an index block. */
public class IndexEntry {
    private final byte[] key;
    private final byte[] value;

    public IndexEntry(byte[] key, byte[] value) {
        this.key = key;
        this.value = value;
    }

    public byte[] getKey() {
        return key;
    }

    public byte[] getValue() {
        return value;
    }
}
