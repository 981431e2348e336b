package com.peldavik.maintenance.healthmanager.decision;

import com.google.common.collect.ImmutableList;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The latest committed decisions, at most capacity of them; the oldest is dropped first.
 */
public class DecisionLog {
    private final int capacity;
    private final Deque<DecisionRecord> entries = new ArrayDeque<>();

    public DecisionLog(int capacity) {
        this.capacity = capacity;
    }

    public synchronized void add(DecisionRecord record) {
        if (capacity <= 0) {
            return;
        }
        while (entries.size() >= capacity) {
            entries.removeFirst();
        }
        entries.addLast(record);
    }

    /** Oldest first. */
    public synchronized ImmutableList<DecisionRecord> getEntries() {
        return ImmutableList.copyOf(entries);
    }
}
