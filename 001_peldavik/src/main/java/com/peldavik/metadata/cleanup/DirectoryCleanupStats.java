/*
 * Immutable result of one page of the directory tree cleanup: a count of scanned entries, five
 * counts of corrections and the key where the next page starts. Code in this package builds it
 * once per page. Callers read the continuation to start the next page and the summed count to see
 * how much was changed.
 */
package com.peldavik.metadata.cleanup;

/**
 * Counts of one page of the directory tree cleanup, and the key where the next page starts (null
 * once the whole tree was scanned).
 */
public class DirectoryCleanupStats {
    private final int scannedEntries;
    private final int missingLinks;
    private final int removedLinks;
    private final int restoredFileLayouts;
    private final int errorDetailsCorrected;
    private final int addedDirEntryLayouts;
    private final byte[] continuation;

    /**
     * The constructor is package-private, so only cleanup code in this package creates these
     * stats. The continuation array is kept as the same reference that was passed in.
     */
    DirectoryCleanupStats(int scannedEntries, int missingLinks, int removedLinks, int restoredFileLayouts,
            int errorDetailsCorrected, int addedDirEntryLayouts, byte[] continuation) {
        this.scannedEntries = scannedEntries;
        this.missingLinks = missingLinks;
        this.removedLinks = removedLinks;
        this.restoredFileLayouts = restoredFileLayouts;
        this.errorDetailsCorrected = errorDetailsCorrected;
        this.addedDirEntryLayouts = addedDirEntryLayouts;
        this.continuation = continuation;
    }

    public int getScannedEntries() {
        return scannedEntries;
    }

    public int getCorrectedCount() {
        // Sums the five correction counters and leaves scannedEntries out. For example, 2 missing
        // + 1 removed + 0 restored + 3 error details + 0 added gives 6.
        return missingLinks + removedLinks + restoredFileLayouts + errorDetailsCorrected + addedDirEntryLayouts;
    }

    public byte[] getContinuation() {
        return continuation;
    }

    @Override
    public String toString() {
        // Prints every counter but not the continuation key, which is a byte array.
        return "scanned " + scannedEntries + ", missing links " + missingLinks + ", removed links " + removedLinks
                + ", restored layouts " + restoredFileLayouts + ", error details corrected " + errorDetailsCorrected
                + ", added layouts " + addedDirEntryLayouts;
    }
}
