package com.peldavik.metadata;

import java.util.List;

/**
 * One batch of a scan of a volume's file id index: the files read, how many index entries were
 * read and the position the scan continues from (null once the index is done).
 */
public class GetFilesResult {
    private final List<ScannedFile> entries;
    private final int processedCount;
    private final byte[] payload;

    public GetFilesResult(List<ScannedFile> entries, int processedCount, byte[] payload) {
        this.entries = entries;
        this.processedCount = processedCount;
        this.payload = payload;
    }

    public List<ScannedFile> getEntries() {
        return entries;
    }

    public int getProcessedCount() {
        return processedCount;
    }

    public byte[] getPayload() {
        return payload;
    }
}
