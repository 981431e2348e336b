package com.peldavik.db.index;

/** Layout settings of the index files of a checkpoint. */
public class DatabaseConfig {
    /** 64 entries per block, block files of at most 64 MiB. */
    public static final DatabaseConfig DEFAULT = new DatabaseConfig(64, 64L * 1024 * 1024);

    private final int entriesPerBlock;
    private final long maxBlockFileSize;

    public DatabaseConfig(int entriesPerBlock, long maxBlockFileSize) {
        this.entriesPerBlock = entriesPerBlock;
        this.maxBlockFileSize = maxBlockFileSize;
    }

    public int getEntriesPerBlock() {
        return entriesPerBlock;
    }

    public long getMaxBlockFileSize() {
        return maxBlockFileSize;
    }
}
