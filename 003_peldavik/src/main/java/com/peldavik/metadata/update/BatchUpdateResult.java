package com.peldavik.metadata.update;

/**
 * The outcome of one batch of a directory tree index update: how many entries were processed,
 * how many back links were corrected, the key the next batch starts from and whether the index
 * is done.
 */
public class BatchUpdateResult {
    private final long processedCount;
    private final long correctedBackLinkCount;
    private final byte[] lastKey;
    private final boolean complete;

    public BatchUpdateResult(long processedCount, long correctedBackLinkCount, byte[] lastKey, boolean complete) {
        this.processedCount = processedCount;
        this.correctedBackLinkCount = correctedBackLinkCount;
        this.lastKey = lastKey;
        this.complete = complete;
    }

    public long getProcessedCount() {
        return processedCount;
    }

    public long getCorrectedBackLinkCount() {
        return correctedBackLinkCount;
    }

    public byte[] getLastKey() {
        return lastKey;
    }

    public boolean isComplete() {
        return complete;
    }
}
