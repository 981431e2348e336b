package com.peldavik.flease.queue;

import com.peldavik.foundation.Clock;

/** A message a cell queued, kept for the action history of the cell: what and when. */
public class QueuedMessage {
    private final String description;
    private final long timestampMs;

    public QueuedMessage(String description) {
        this.description = description;
        this.timestampMs = Clock.now();
    }

    public long getTimestampMs() {
        return timestampMs;
    }

    @Override
    public String toString() {
        return timestampMs + " " + description;
    }
}
