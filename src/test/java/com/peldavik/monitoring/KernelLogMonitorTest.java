/*
 * After lines "a" and "b" are stored, a fetch that starts with "b" is expected to keep only what
 * follows it, "c\n".
 */
package com.peldavik.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class KernelLogMonitorTest {

    @Test
    void fetchStartingWithLastStoredLineKeepsOnlyNewLines() {
        KernelLogMonitor monitor = new KernelLogMonitor(null);
        monitor.appendLines("a\nb\n");
        assertEquals("c\n", monitor.stripSeenLines("b\nc\n"));
    }
}
