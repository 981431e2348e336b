package com.peldavik.db.log;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** An LSN is at or before a reference if it leaves no gap after it; the replication backlogs rely on that. */
class LogSequenceNumberTest {
    @Test
    void atOrBeforeAllowsTheNextEntryButNoGap() {
        LogSequenceNumber ref = new LogSequenceNumber(2, 10);
        assertTrue(new LogSequenceNumber(2, 9).isAtOrBefore(ref));
        assertTrue(new LogSequenceNumber(2, 11).isAtOrBefore(ref));
        assertTrue(new LogSequenceNumber(3, 1).isAtOrBefore(ref));
        assertFalse(new LogSequenceNumber(2, 12).isAtOrBefore(ref));
        assertFalse(new LogSequenceNumber(3, 2).isAtOrBefore(ref));
        assertTrue(new LogSequenceNumber(2, 11).isSuccessorOf(ref));
        assertFalse(new LogSequenceNumber(3, 1).isSuccessorOf(ref));
        assertTrue(new LogSequenceNumber(9, 9).isAtOrBefore(LogSequenceNumber.ONLY_IN_DIRECTORY_SERVICE));
    }
}
