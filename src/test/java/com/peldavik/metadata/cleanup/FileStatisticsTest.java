package com.peldavik.metadata.cleanup;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The counts of a file id index cleanup page as the cleanup reports them. */
class FileStatisticsTest {
    @Test
    void tombstoneRemainsAreReported() {
        FileStatistics statistics = new FileStatistics();
        statistics.repairedCount = 2;
        assertEquals(2, statistics.toCleanupStats().tombstoneRemainsCount);
    }
}
