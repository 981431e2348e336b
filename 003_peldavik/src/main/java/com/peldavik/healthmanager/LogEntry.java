package com.peldavik.healthmanager;

import com.peldavik.util.IsoTimestamp;

/**
 * One entry of a {@link LogBuffer}: a message and the time it was logged. A message repeated in
 * later rounds is merged into the entry, which then also shows the last time and the count.
 */
class LogEntry {
    private final long firstTimestampMs;
    private final String message;
    private long lastTimestampMs;
    private int count = 1;

    LogEntry(long timestampMs, String message) {
        this.firstTimestampMs = timestampMs;
        this.lastTimestampMs = timestampMs;
        this.message = message;
    }

    /** Merges a repetition of the same message; returns false for a different message. */
    boolean tryMerge(long timestampMs, String message) {
        if (!this.message.equals(message)) {
            return false;
        }
        lastTimestampMs = timestampMs;
        count++;
        return true;
    }

    @Override
    public String toString() {
        String header = IsoTimestamp.getIsoTimestamp(firstTimestampMs);
        if (count > 1) {
            header += " (" + count + " times, last " + IsoTimestamp.getIsoTimestamp(lastTimestampMs) + ")";
        }
        return header + "\n" + message;
    }
}
