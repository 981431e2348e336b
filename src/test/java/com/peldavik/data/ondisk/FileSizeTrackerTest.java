package com.peldavik.data.ondisk;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * The end of file of an open file as FileOnDiskSeparateCrc keeps it: writes of one truncate epoch
 * only move it forward; a truncate (a newer epoch) sets it, also to an earlier end or to empty.
 */
class FileSizeTrackerTest {
    @Test
    void writesMoveTheEndForwardTruncatesSetIt() {
        FileSizeTracker size = new FileSizeTracker(4096, 131072, 4096, true);
        size.resetEndOfFile(0, -1, 0, 0, 0);
        size.updateEndOfFile(0, 1, 2, 100, 4096);
        assertEquals(131072 + 2 * 4096 + 100, size.getLogicalFileSizeBytes());
        size.updateEndOfFile(0, 0, 0, 4096, 4096);
        assertEquals(131072 + 2 * 4096 + 100, size.getLogicalFileSizeBytes(), "a write behind the end keeps it");

        size.updateEndOfFile(1, 0, 0, 10, 0);
        assertEquals(10, size.getLogicalFileSizeBytes(), "truncate shrinks");
        size.updateEndOfFile(2, -1, 0, 0, 0);
        assertEquals(0, size.getLogicalFileSizeBytes(), "truncate to zero");
        assertEquals(2, size.getTruncateEpoch());
        size.updateEndOfFile(2, 0, 0, 4096, 4096);
        assertEquals(4096, size.getLogicalFileSizeBytes(), "a write after the truncate");
    }
}
