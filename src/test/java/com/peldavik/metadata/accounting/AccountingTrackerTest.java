package com.peldavik.metadata.accounting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** The interval until the next accounting publication. */
class AccountingTrackerTest {
    @Test
    void interruptedThreadStillGetsTheFullInterval() {
        AccountingTracker tracker = new AccountingTracker();
        Thread.currentThread().interrupt();
        try {
            // no changes recorded: the full 30 s, and the interrupt stays set
            assertEquals(30000, tracker.computeNextInterval());
            assertTrue(Thread.currentThread().isInterrupted());
        } finally {
            Thread.interrupted();
        }
    }
}
