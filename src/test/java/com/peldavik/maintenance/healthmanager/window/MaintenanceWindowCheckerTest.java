/*
 * Checks how MaintenanceWindowChecker parses comma-separated "HH:mm-HH:mm" ranges, tests a time
 * against them and works out the next change of state. It covers an empty spec, a range wrapping
 * past midnight, an end of "24:00" and a malformed range.
 */
package com.peldavik.maintenance.healthmanager.window;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.peldavik.proto.HEALTHMANAGER$MaintenanceWindowState;
import java.time.LocalTime;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import org.junit.jupiter.api.Test;

class MaintenanceWindowCheckerTest {

    @Test
    void rangesWrapPastMidnightAndBadRangesFail() {
        // An empty window spec counts as always inside the window.
        assertTrue(MaintenanceWindowChecker.isInWindow(LocalTime.of(3, 0), ""));
        String window = "22:00-06:00, 12:00-24:00";
        // In 22:00-06:00, both 23:30 and 05:59 fall inside, so the range wraps past midnight.
        // 06:00 falls outside, so the end is exclusive.
        assertTrue(MaintenanceWindowChecker.isInWindow(LocalTime.of(23, 30), window));
        assertTrue(MaintenanceWindowChecker.isInWindow(LocalTime.of(5, 59), window));
        assertFalse(MaintenanceWindowChecker.isInWindow(LocalTime.of(6, 0), window));
        // 12:00 is inside 12:00-24:00, so the start is inclusive, and "24:00" is accepted as an
        // end.
        assertTrue(MaintenanceWindowChecker.isInWindow(LocalTime.of(12, 0), window));
        assertFalse(MaintenanceWindowChecker.isInWindow(LocalTime.of(11, 59), window));
        // A single time without a dash is rejected.
        assertThrows(IllegalArgumentException.class, () -> MaintenanceWindowChecker.parse("22:00"));

        ZonedDateTime now = ZonedDateTime.of(2026, 1, 1, 23, 0, 0, 0, ZoneOffset.UTC);
        HEALTHMANAGER$MaintenanceWindowState state = MaintenanceWindowChecker.windowState(now, "22:00-06:00");
        assertTrue(state.getInMaintenanceWindow());
        // At 23:00 inside 22:00-06:00, the next change is 06:00 the following day, 7 hours later.
        assertEquals(now.plusHours(7).toInstant().toEpochMilli(), state.getNextChangeTimestampMs());
        // With an empty spec the state has no next change timestamp.
        assertFalse(MaintenanceWindowChecker.windowState(now, "").hasNextChangeTimestampMs());
    }
}
