/*
 * Collects messages as pending until flush joins them with newlines into one timestamped LogEntry.
 * That entry is merged into the newest kept entry when LogEntry.tryMerge accepts it, and appended
 * otherwise. At most ten entries are kept, and toString prints them oldest first, each followed by
 * a blank line.
 */
package com.peldavik.healthmanager;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.List;

public class LogBuffer {
    private static final int MAX_ENTRIES = 10;
    private final ArrayDeque recentEntries = new ArrayDeque<LogEntry>(MAX_ENTRIES);
    private final List pendingMessages = Lists.newLinkedList();

    public synchronized void addPendingMessage(String message) {
        pendingMessages.add(message);
    }

    @Override
    public synchronized String toString() {
        StringBuffer result = new StringBuffer();
        for (Iterator it = recentEntries.iterator(); it.hasNext();) {
            LogEntry entry = (LogEntry) it.next();
            result.append(entry.toString() + "\n\n");
        }
        return result.toString();
    }

    /**
     * Use the given timestamp to consume all pending messages.
     */
    public synchronized void flush(long timestampMs) {
        if (pendingMessages.isEmpty()) {
            return;
        }

        String message = Joiner.on("\n").join(pendingMessages);
        LogEntry lastEntry = (LogEntry) recentEntries.peekLast();
        if (lastEntry == null || !lastEntry.tryMerge(timestampMs, message)) {
            // When ten entries are already kept, the oldest is dropped first, so the deque never
            // grows past MAX_ENTRIES.
            if (recentEntries.size() == MAX_ENTRIES) {
                recentEntries.removeFirst();
            }
            recentEntries.add(new LogEntry(timestampMs, message));
        }

        pendingMessages.clear();
    }

    public List getPendingMessages() {
        return pendingMessages;
    }
}
