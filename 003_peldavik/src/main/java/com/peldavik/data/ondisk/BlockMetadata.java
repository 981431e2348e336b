package com.peldavik.data.ondisk;

import com.peldavik.foundation.buffer.ReusableBuffer;
import com.peldavik.proto.STORAGESERVICE$BlockMetadata;

/**
 * Metadata of one block: its number in the object, version, CRC, stored length and flags. On disk
 * each block has a fixed entry of {@link #entrySize()} bytes in the metadata area in front of the
 * object's data: the version (8 bytes), the CRC (4 bytes), 3 bytes of length and flags and one
 * LRC byte, the XOR of the other 15 bytes. An entry of zeros is an unwritten block and is valid.
 * Blocks of a write request also carry where the written data starts in the block and the block
 * version the client expects.
 */
public class BlockMetadata {
    /** Largest block size whose length can be kept in an entry. */
    public static final int MAX_PERSISTENT_BLOCK_SIZE = 64 * 1024;

    private static final int ENTRY_SIZE = 16;
    private static final int LENGTH_MASK = (1 << 17) - 1;
    private static final int DEALLOCATED_FLAG = 1 << 22;
    private static final int PADDING_FLAG = 1 << 23;

    private final int blockSize;
    private final boolean persistentBlockLength;
    private int number;
    private long version;
    private int crc;
    /** Data length in the block; 0 when not known. */
    private int length;
    private boolean deallocated;
    private boolean padding;
    private int offsetInBlock;
    private long expectedBlockVersion = -1L;
    private byte expectedLrc;
    private byte actualLrc;

    public BlockMetadata(int blockSize, boolean persistentBlockLength) {
        this.blockSize = blockSize;
        this.persistentBlockLength = persistentBlockLength;
    }

    public static int entrySize() {
        return ENTRY_SIZE;
    }

    public static int entryOffset(int blockNumber) {
        return blockNumber * ENTRY_SIZE;
    }

    /** Bytes taken by the entries of the given number of blocks. */
    public static int metadataSize(int blockCount) {
        return blockCount * ENTRY_SIZE;
    }

    public BlockMetadata copy() {
        BlockMetadata b = new BlockMetadata(blockSize, persistentBlockLength);
        b.number = number;
        b.version = version;
        b.crc = crc;
        b.length = length;
        b.deallocated = deallocated;
        b.padding = padding;
        b.offsetInBlock = offsetInBlock;
        b.expectedBlockVersion = expectedBlockVersion;
        b.expectedLrc = expectedLrc;
        b.actualLrc = actualLrc;
        return b;
    }

    /** Reads the entry of block number at the buffer's position and advances the position. */
    public void readFrom(int number, ReusableBuffer buffer) {
        this.number = number;
        byte[] entry = new byte[ENTRY_SIZE];
        buffer.getBuffer().get(entry);
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(entry);
        version = b.getLong();
        crc = b.getInt();
        int word = b.getInt();
        int bits = word >>> 8;
        length = bits & LENGTH_MASK;
        deallocated = (bits & DEALLOCATED_FLAG) != 0;
        padding = (bits & PADDING_FLAG) != 0;
        offsetInBlock = 0;
        expectedBlockVersion = -1L;
        expectedLrc = (byte) word;
        actualLrc = lrc(entry);
    }

    /** Puts the entry at the buffer's position and advances the position. */
    public void writeTo(ReusableBuffer buffer) {
        buffer.getBuffer().put(toEntry(false));
    }

    /** The entry; with onlyVersionAndLength, the CRC is left 0 (for deallocated blocks). */
    byte[] toEntry(boolean onlyVersionAndLength) {
        byte[] entry = new byte[ENTRY_SIZE];
        java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(entry);
        int bits = (persistentBlockLength ? length & LENGTH_MASK : 0)
                | (deallocated ? DEALLOCATED_FLAG : 0) | (padding ? PADDING_FLAG : 0);
        b.putLong(version).putInt(onlyVersionAndLength ? 0 : crc).putInt(bits << 8);
        entry[ENTRY_SIZE - 1] = lrc(entry);
        return entry;
    }

    private static byte lrc(byte[] entry) {
        byte x = 0;
        for (int i = 0; i < ENTRY_SIZE - 1; i++) {
            x ^= entry[i];
        }
        return x;
    }

    /** The block as reported to readers. */
    public STORAGESERVICE$BlockMetadata toReadResult(boolean allowAlignedReads) {
        return STORAGESERVICE$BlockMetadata.newBuilder().setBlockNumber(number)
                .setBlockVersion(version).build();
    }

    public boolean isValid() {
        return expectedLrc == actualLrc;
    }

    public byte getExpectedLrc() {
        return expectedLrc;
    }

    public byte getActualLrc() {
        return actualLrc;
    }

    public int getMetadataOffset() {
        return entryOffset(number);
    }

    public int getNumber() {
        return number;
    }

    public void setNumber(int number) {
        this.number = number;
    }

    public int getBlockSize() {
        return blockSize;
    }

    public long getVersion() {
        return version;
    }

    public void setVersion(long version) {
        this.version = version;
    }

    public int getCrc() {
        return crc;
    }

    public void setCrc(int crc) {
        this.crc = crc;
    }

    public boolean hasLength() {
        return length > 0;
    }

    public int getLength() {
        return length;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public boolean isDeallocated() {
        return deallocated;
    }

    public void setDeallocated(boolean deallocated) {
        this.deallocated = deallocated;
    }

    public boolean isPadding() {
        return padding;
    }

    void setPadding(boolean padding) {
        this.padding = padding;
    }

    /** A write that starts inside the block: the data in front of it must be kept. */
    public boolean isPartial() {
        return offsetInBlock > 0;
    }

    public int getOffsetInBlock() {
        return offsetInBlock;
    }

    void setOffsetInBlock(int offsetInBlock) {
        this.offsetInBlock = offsetInBlock;
    }

    public boolean hasExpectedBlockVersion() {
        return expectedBlockVersion >= 0;
    }

    public long getExpectedBlockVersion() {
        return expectedBlockVersion;
    }

    void setExpectedBlockVersion(long expectedBlockVersion) {
        this.expectedBlockVersion = expectedBlockVersion;
    }

    @Override
    public String toString() {
        return "b" + number + ":v" + version + (deallocated ? ":dealloc" : "") + (padding ? ":pad" : "");
    }
}
