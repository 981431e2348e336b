/*
 * Holds a block index, a start and end value, a checksum and a payload, and can recast them as
 * directory cleanup statistics.
 */
package com.peldavik.metadata.cleanup;

public class ChecksumRecord {

    private final int blockIndex;
    private final int rangeStart;
    private final int rangeEnd;
    private final int checksum;
    private final byte[] payload;

    ChecksumRecord(int blockIndex, int rangeStart, int rangeEnd, int checksum,
            byte[] data) {
        this.blockIndex = blockIndex;
        this.rangeStart = rangeStart;
        this.rangeEnd = rangeEnd;
        this.checksum = checksum;
        this.payload = data;
    }

    /**
     * Only a null payload counts as empty; a zero-length array does not, unlike
     * BlockRecord.isEmpty.
     */
    public boolean isEmpty() {
        return payload == null;
    }

    public int getBlockIndex() {
        return blockIndex;
    }

    public int getRangeStart() {
        return rangeStart;
    }

    public int getRangeEnd() {
        return rangeEnd;
    }

    public int getChecksum() {
        return checksum;
    }

    public byte[] getPayload() {
        return payload;
    }


    /** As the directory tree cleanup reports it: entries walked, orphans, removals, layouts corrected, last key. */
    public DirectoryCleanupStats toCleanupStats() {
        // Passes the four ints in field order, two zeros and the payload array itself to the
        // DirectoryCleanupStats constructor.
        return new DirectoryCleanupStats(blockIndex, rangeStart, rangeEnd, checksum, 0, 0, payload);
    }
}
