package com.peldavik.metadata;

/**
 * Number of files and their total size, as counted for a volume or a part of it.
 */
public class SizeAndFileCount {
    private final long fileCount;
    private final long sizeInBytes;

    public SizeAndFileCount(long fileCount, long sizeInBytes) {
        this.fileCount = fileCount;
        this.sizeInBytes = sizeInBytes;
    }

    public long getFileCount() {
        return fileCount;
    }

    public long getSizeInBytes() {
        return sizeInBytes;
    }

    @Override
    public String toString() {
        return fileCount + " files, " + sizeInBytes + " bytes";
    }
}
