/*
 * Drives a log buffer through flush rounds with fixed timestamps. Pending messages move into the
 * log on each flush, an identical next round merges into the previous entry with a count, and
 * older entries drop out as rounds pile up.
 */
package com.peldavik.healthmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LogBufferTest {

    @Test
    void repeatedRoundsMergeAndOldEntriesDrop() {
        LogBuffer buffer = new LogBuffer();
        buffer.flush(1000);
        // Flushing with nothing pending adds no entry.
        assertEquals("", buffer.toString());

        buffer.addPendingMessage("a");
        buffer.addPendingMessage("b");
        buffer.flush(1000);
        buffer.addPendingMessage("a");
        buffer.addPendingMessage("b");
        buffer.flush(2000);
        assertTrue(buffer.getPendingMessages().isEmpty());
        String log = buffer.toString();
        assertTrue(log.contains("a\nb"), log);
        // The second a-b round matches the first, so it is recorded as a repeat count on the same
        // entry, not as a new entry.
        assertTrue(log.contains("(2 times"), log);

        for (int i = 0; i < 12; i++) {
            buffer.addPendingMessage("m" + i);
            buffer.flush(3000 + i);
        }
        log = buffer.toString();
        // After twelve single-message rounds, the merged a-b entry and m1 are gone while m2
        // through m11 remain. The newline in m1\n keeps the check from matching m10 or m11.
        assertFalse(log.contains("a\nb"), log);
        assertFalse(log.contains("m1\n"), log);
        assertTrue(log.contains("m2") && log.contains("m11"), log);
    }
}
