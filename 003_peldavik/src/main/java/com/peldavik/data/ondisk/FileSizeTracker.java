package com.peldavik.data.ondisk;

/**
 * Tracks the end of file of a data file: the last object, its last block and that block's data
 * length, the truncate epoch and the allocated size. The logical size counts data bytes; the
 * physical size is where the data ends in the data file (after the data offset and the metadata
 * areas in front of each object).
 */
public class FileSizeTracker {
    private final long dataOffset;
    private final int objectSize;
    private final int blockSize;
    private final boolean persistentBlockLength;
    private final long metadataAreaSize;

    private long truncateEpoch;
    private long lastObjectNumber = -1L;
    private int lastBlockNumber;
    private int lastBlockSize;
    private long allocatedSize;

    public FileSizeTracker(long dataOffset, int objectSize, int blockSize,
            boolean persistentBlockLength) {
        this.dataOffset = dataOffset;
        this.objectSize = objectSize;
        this.blockSize = blockSize;
        this.persistentBlockLength = persistentBlockLength;
        this.metadataAreaSize = (long) ((BlockMetadata.metadataSize(objectSize / blockSize) - 1)
                / blockSize + 1) * blockSize;
    }
    /** Sets the end of file, also to an earlier one, and the allocated size. */
    public synchronized void resetEndOfFile(long truncateEpoch, long lastObjectNumber,
            int lastBlockNumber, int lastBlockSize, long allocatedSize) {
        setEndOfFile(truncateEpoch, lastObjectNumber, lastBlockNumber, lastBlockSize);
        this.allocatedSize = allocatedSize;
    }

    /** Sets the end of file, also to an earlier one. */
    public synchronized void setEndOfFile(long truncateEpoch, long lastObjectNumber,
            int lastBlockNumber, int lastBlockSize) {
        this.truncateEpoch = truncateEpoch;
        this.lastObjectNumber = lastObjectNumber;
        this.lastBlockNumber = lastObjectNumber < 0 ? 0 : lastBlockNumber;
        this.lastBlockSize = lastObjectNumber < 0 ? 0 : lastBlockSize;
    }

    /**
     * Moves the end of file forward to the given block end if it lies behind it, and counts the
     * written bytes as allocated. With a newer truncate epoch (a truncate) the given end is the end
     * of file, also an earlier one; object number -1 is the empty file.
     */
    public synchronized void updateEndOfFile(long truncateEpoch, long objectNumber,
            int blockNumber, int blockLength, long bytesWritten) {
        long end = objectNumber * objectSize + (long) blockNumber * blockSize + blockLength;
        if (truncateEpoch > this.truncateEpoch) {
            setEndOfFile(truncateEpoch, objectNumber, blockNumber, blockLength);
        } else if (lastObjectNumber < 0 || end > getLogicalFileSizeBytes()) {
            lastObjectNumber = objectNumber;
            lastBlockNumber = blockNumber;
            lastBlockSize = blockLength;
        }
        allocatedSize += Math.max(0L, bytesWritten);
    }

    public synchronized void setTruncateEpoch(long truncateEpoch) {
        this.truncateEpoch = truncateEpoch;
    }

    public synchronized void updateAllocatedSize(long allocatedSize) {
        this.allocatedSize = allocatedSize;
    }

    public synchronized void clear() {
        truncateEpoch = 0L;
        lastObjectNumber = -1L;
        lastBlockNumber = 0;
        lastBlockSize = 0;
        allocatedSize = 0L;
    }

    public synchronized long getLogicalFileSizeBytes() {
        if (lastObjectNumber < 0) {
            return 0L;
        }
        return lastObjectNumber * objectSize + (long) lastBlockNumber * blockSize + lastBlockSize;
    }

    /** Offset in the data file at which the data of the last block ends. */
    public synchronized long getPhysicalFileSize() {
        if (lastObjectNumber < 0) {
            return dataOffset;
        }
        return dataOffset + lastObjectNumber * (objectSize + metadataAreaSize) + metadataAreaSize
                + (long) lastBlockNumber * blockSize + (persistentBlockLength ? blockSize : lastBlockSize);
    }

    public synchronized long getAllocatedSizeBytes() {
        return allocatedSize;
    }

    public synchronized long getTruncateEpoch() {
        return truncateEpoch;
    }

    public synchronized long getLastObjectNumber() {
        return lastObjectNumber;
    }

    public synchronized int getLastBlockNumber() {
        return lastBlockNumber;
    }

    public synchronized int getLastBlockSize() {
        return lastBlockSize;
    }
}
