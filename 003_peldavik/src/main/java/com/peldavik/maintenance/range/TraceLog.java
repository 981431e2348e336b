package com.peldavik.maintenance.range;

import com.peldavik.task.throttle.LocalRegistry;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The requests of one task and its latest notable events; shown in the task's description.
 * Closing it cancels the requests still in flight.
 */
public class TraceLog {
    private static final int MAX_ENTRIES = 20;
    private final LocalRegistry registry = new LocalRegistry();
    private final Deque<String> entries = new ArrayDeque<>();

    public LocalRegistry getRegistry() {
        return registry;
    }

    public synchronized void record(String message) {
        if (entries.size() == MAX_ENTRIES) {
            entries.removeFirst();
        }
        entries.addLast(message);
    }

    public void close() {
        registry.close();
    }

    @Override
    public synchronized String toString() {
        StringBuilder sb = new StringBuilder("<br>\n").append(registry);
        for (String entry : entries) {
            sb.append("<br>\n").append(entry);
        }
        return sb.toString();
    }
}
