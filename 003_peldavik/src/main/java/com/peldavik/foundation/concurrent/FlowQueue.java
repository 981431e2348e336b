package com.peldavik.foundation.concurrent;

import java.util.ArrayDeque;

/**
 * FIFO queue of a single flow which keeps track of the finish time of the
 * last enqueued element.
 */
class FlowQueue extends ArrayDeque<FlowEntry> {
    /**
     * Zero means unset. It is set by the first enqueue with a nonzero finish time and never reset.
     */
    private long firstFinish;
    private long lastFinish;
    /** We need to keep track of the time when the last update to a given queue happened. */
    long lastActive;

    FlowQueue(int capacity, long now) {
        super(capacity);
        lastActive = now;
    }

    void enqueue(FlowEntry entry) {
        // lastFinish is the lower bound for the next finish time in this flow.
        lastFinish = entry.finishTime;
        if (firstFinish == 0) {
            firstFinish = entry.finishTime;
        }
        super.add(entry);
    }

    long getLastFinish() {
        return lastFinish;
    }
}
