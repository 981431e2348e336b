/*
 * Holds a block's index, declared length and bytes; getData returns the very array passed in.
 */
package com.peldavik.metadata.cleanup;

public class BlockRecord {

    private final int index;
    private final int length;
    private final byte[] data;

    BlockRecord(int index, int length, byte[] data) {
        this.index = index;
        this.length = length;
        this.data = data;
    }

    /**
     * Ignores length: null or zero-length data is empty.
     */
    public boolean isEmpty() {
        return data == null || data.length == 0;
    }

    public int getIndex() {
        return index;
    }

    public int getLength() {
        return length;
    }

    public byte[] getData() {
        return data;
    }

}
